#!/bin/sh
# STAND-IN support: makes the control-server stand-in's self-signed TLS certificate with keytool.
#   make-cert.sh <outdir>  ->  <outdir>/server.p12      (key + certificate, password changeit)
#                              <outdir>/truststore.p12  (the certificate only, password changeit)
#                              <outdir>/server.crt      (the certificate as PEM, e.g. for curl --cacert)
# All are made fresh only when one of them is missing. No key or certificate is committed.
set -eu
out=${1:?usage: make-cert.sh <outdir>}
pass=changeit
mkdir -p "$out"
[ -f "$out/server.p12" ] && [ -f "$out/truststore.p12" ] && [ -f "$out/server.crt" ] && exit 0
rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.crt"
keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=control.participant.example" \
  -ext "SAN=dns:control.participant.example,dns:voip.participant.example" \
  -storetype PKCS12 -keystore "$out/server.p12" -storepass "$pass" -keypass "$pass"
keytool -exportcert -alias server -keystore "$out/server.p12" -storepass "$pass" -rfc -file "$out/server.crt"
keytool -importcert -noprompt -alias server -file "$out/server.crt" \
  -storetype PKCS12 -keystore "$out/truststore.p12" -storepass "$pass"
