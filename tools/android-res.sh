#!/usr/bin/env bash
# Build the Android resource table for Robolectric (binary resources mode) with
# Debian's aapt2 and framework-res.apk (API 29), from the app's res/ plus the
# res/ of every unpacked AAR; generate and compile R classes for the app
# package and every AAR package; write com/android/tools/test_config.properties.
#
# usage: android-res.sh BASEDIR BUILD_DIR FRAMEWORK_RES_APK ANDROID_ALL_JAR JAVA_HOME
set -euo pipefail

BASE=$(cd "$1" && pwd)
BUILD=$(mkdir -p "$2" && cd "$2" && pwd)
FRAMEWORK=$3
ANDROID_ALL=$4
JAVAC=$5/bin/javac
JAVAP=$5/bin/javap
OUT=$BUILD/android
AARS=$BUILD/aar          # main/<artifact>/ and test/<artifact>/ (maven-dependency-plugin)
MANIFEST=$BASE/src/main/AndroidManifest.xml
TEST_MANIFEST=$BASE/src/test/AndroidManifest.xml   # optional: test-only <application> children
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets

command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

# Up to date? (inputs: AAR dirs, app res/assets, manifests, this script; outputs still there)
STAMP=$OUT/.stamp
if [ -f "$STAMP" ] && [ -z "$(find "$AARS" "$APP_RES" "$APP_ASSETS" "$MANIFEST" "$TEST_MANIFEST" "$0" -newer "$STAMP" -print -quit 2>/dev/null)" ] \
   && [ -f "$BUILD/test-classes/com/android/tools/test_config.properties" ] \
   && [ -f "$OUT/resources.ap_" ]; then
  echo "android-res: up to date"; exit 0
fi
rm -rf "$OUT"; mkdir -p "$OUT"/{res,flat,gen,assets}

# 1. attrs that framework-res.apk (API 29) knows
aapt2 dump resources "$FRAMEWORK" 2>/dev/null \
  | sed -n 's/^ *resource 0x01[0-9a-f]* attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$OUT/framework-attrs.txt"

# 2. collect every AAR's res/ (and assets/, and its package name for R)
pkgs=()
libs=()
for dir in "$AARS"/main/*/ "$AARS"/test/*/; do
  dir=${dir%/}
  [ -f "$dir/AndroidManifest.xml" ] || continue
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$OUT/assets/"; fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  cp -r "$dir/res" "$OUT/res/$name"
  libs+=("$name")
done

# 3. android: attrs newer than API 29 (e.g. android:lStar in androidx.core).
#    Those that API 35 has get their real ids from android-all's android.R$attr and go
#    into a tiny extra "android" package (android-extra.apk, linked with -I next to
#    framework-res.apk), so styleables like ColorStateListItem_android_lStar keep
#    existing and point at the attribute the SDK 35 runtime really has.
#    Any attr newer than that is dropped from the copied XML (last resort).
#    (attr uses: name="android:X", android:X="...", ?android:X, ?android:attr/X)
grep -rhoE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+="|\?android:(attr/)?[A-Za-z0-9_]+)' "$OUT/res" "$APP_RES" \
  | sed -E 's/^(name="|\?)?android:(attr\/)?//; s/=?"$//' | sort -u \
  | comm -23 - "$OUT/framework-attrs.txt" > "$OUT/newer-names.txt" || true
: > "$OUT/extra-attrs.txt"
if [ -s "$OUT/newer-names.txt" ]; then
  "$JAVAP" -constants -cp "$ANDROID_ALL" 'android.R$attr' \
    | sed -n 's/^ *public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' | sort -k1,1 > "$OUT/android-all-attrs.txt"
  join "$OUT/newer-names.txt" "$OUT/android-all-attrs.txt" > "$OUT/extra-attrs.txt" || true
fi
mkdir -p "$OUT/android-extra/res/values"
{
  echo '<resources>'
  while read -r attr id; do
    printf '  <attr name="%s"/>\n  <public type="attr" name="%s" id="0x%08x"/>\n' "$attr" "$attr" "$id"
  done < "$OUT/extra-attrs.txt"
  echo '</resources>'
} > "$OUT/android-extra/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$OUT/android-extra/AndroidManifest.xml"
aapt2 compile --dir "$OUT/android-extra/res" -o "$OUT/android-extra/res.flata"
aapt2 link -x --manifest "$OUT/android-extra/AndroidManifest.xml" -o "$OUT/android-extra.apk" "$OUT/android-extra/res.flata"
[ -s "$OUT/extra-attrs.txt" ] && echo "android-res: android attrs newer than API 29, taken from android-all: $(cut -d' ' -f1 "$OUT/extra-attrs.txt" | paste -sd' ')"
# names that look like attrs but neither framework knows: drop them from the copied AAR XML
cut -d' ' -f1 "$OUT/extra-attrs.txt" | comm -23 "$OUT/newer-names.txt" - > "$OUT/drop-attrs.txt"
if [ -s "$OUT/drop-attrs.txt" ]; then
  alt=$(paste -sd'|' "$OUT/drop-attrs.txt")
  find "$OUT/res" -name '*.xml' -print0 | xargs -0 sed -i -E \
    -e "/name=\"android:($alt)\"/d" \
    -e "s/ android:($alt)=\"[^\"]*\"//g"
fi

# 4. compile (one .flata per library) and link
aapt2 compile --dir "$APP_RES" -o "$OUT/flat/app.flata"
args=()
for name in "${libs[@]}"; do
  aapt2 compile --dir "$OUT/res/$name" -o "$OUT/flat/$name.flata"
  args+=(-R "$OUT/flat/$name.flata")
done
[ -d "$APP_ASSETS" ] && cp -r "$APP_ASSETS/." "$OUT/assets/"
# manifest for Robolectric = main manifest + children of the test manifest's <application>
if [ -f "$TEST_MANIFEST" ]; then
  sed -n '/^[[:space:]]*<application/,/^[[:space:]]*<\/application>/p' "$TEST_MANIFEST" | sed '1d;$d' > "$OUT/test-components.xml"
  awk -v f="$OUT/test-components.xml" '/^[[:space:]]*<\/application>/ { while ((getline l < f) > 0) print l } { print }' \
    "$MANIFEST" > "$OUT/AndroidManifest.xml"
else
  cp "$MANIFEST" "$OUT/AndroidManifest.xml"
fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$app_pkg" | paste -sd: -)
# the app's own R.java (in the sources) keeps its numeric ids: hand them to aapt2 as stable ids
APP_R=$BASE/src/main/java/${app_pkg//.//}/R.java
awk -v pkg="$app_pkg" '/static final class|public static final class/ { t = $5 }
  /public static int/ { n = $4; v = $6; sub(/;/, "", v); if (t == "style") gsub(/_/, ".", n); print pkg ":" t "/" n " = " v }' \
  "$APP_R" > "$OUT/stable-ids.txt"
aapt2 link -o "$OUT/resources.ap_" \
  -I "$FRAMEWORK" -I "$OUT/android-extra.apk" \
  --manifest "$OUT/AndroidManifest.xml" \
  -A "$OUT/assets" \
  --auto-add-overlay \
  "${args[@]}" "$OUT/flat/app.flata" \
  --java "$OUT/gen" \
  --extra-packages "$extra" \
  --stable-ids "$OUT/stable-ids.txt" \
  --output-text-symbols "$OUT/R.txt"
rm "$OUT/gen/${app_pkg//.//}/R.java"   # the app's R is the one in its sources

# 5. compile the R classes straight into target/classes (they are plain int constants)
find "$OUT/gen" -name R.java > "$OUT/r-sources.txt"
mkdir -p "$BUILD/classes"
"$JAVAC" -nowarn -encoding UTF-8 --release 17 -d "$BUILD/classes" @"$OUT/r-sources.txt"

# 6. tell Robolectric where the binary resources are
mkdir -p "$BUILD/test-classes/com/android/tools"
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$app_pkg
EOF
touch "$STAMP"
echo "android-res: $(wc -l < "$OUT/r-sources.txt") R classes, ${#libs[@]} AAR res dirs, $(wc -l < "$OUT/R.txt") symbols"
