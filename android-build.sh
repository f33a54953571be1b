#!/usr/bin/env bash
# Runs Debian's aapt over the plug-in's res/ plus every unpacked aar's res/, producing
# R.java for the plug-in and for every aar package, a binary resources.ap_ (with the
# example host's assets), and com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE="$1"; BUILD="$2"; FRAMEWORK="$3"
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  bash "$BASE/setup-android-tools.sh"
fi
GEN="$BUILD/generated-sources/r"
OUT="$BUILD/android"
rm -rf "$GEN" "$OUT" "$BUILD/aars"; mkdir -p "$GEN" "$OUT" "$BUILD/classes" "$BUILD/test-classes"
shopt -s nullglob
# unzip each aar into target/aars/<name>/ and its classes.jar (+ libs/*.jar) into the class output dirs
for scope in main test; do
  dest="$BUILD/classes"; [ "$scope" = test ] && dest="$BUILD/test-classes"
  for a in "$BUILD/aar/$scope"/*.aar; do
    d="$BUILD/aars/$scope/$(basename "$a" .aar)"
    mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
  done
done
MANIFEST="$BASE/src/main/AndroidManifest.xml"
args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$BUILD"/aars/main/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ]; then
    # aapt2-only shorthand in aar values: <id name="x"/>  ->  aapt1's <item type="id" name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    args+=(-S "$d/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${args[@]}" -A "$BASE/example/assets" \
  -I "$FRAMEWORK" -J "$GEN" ${extra:+--extra-packages "$extra"} \
  -F "$OUT/resources.ap_"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
mkdir -p "$BUILD/test-classes/com/android/tools"
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$pkg
PROPS
echo "aapt: R.java for $pkg + ${#pkgs[@]} aar packages -> $GEN"
