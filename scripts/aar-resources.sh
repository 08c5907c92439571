#!/usr/bin/env bash
# Packs the app's resources with those of its AARs through Debian's aapt (-I framework-res.apk),
# writes the libraries' R classes, and tells Robolectric where the packed resources are.
# Called by pom.xml at generate-sources with the build directory as its argument.
set -euo pipefail
B="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
RES="$B/aar-res"
GEN="$B/generated-sources/r"
rm -rf "$RES" "$GEN"
mkdir -p "$RES" "$GEN"
args=()
pkgs=()
for d in "$B"/aar/*.aar.d; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$d/res" ] || continue
  n=$(basename "$d" .aar.d)
  cp -r "$d/res" "$RES/$n"
  # This aapt reads neither <id name=.../> nor android:lStar (API 31) in a declare-styleable.
  find "$RES/$n" -path '*values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
  args+=(-S "$RES/$n")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -m -f --auto-add-overlay \
  -M "$ROOT/src/main/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" "${args[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$B/resources.ap_" -J "$GEN"
# The committed R.java is the app's R.
rm -f "$GEN/fr/fendaro/togezer/R.java"
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=fr.fendaro.togezer
PROPS
