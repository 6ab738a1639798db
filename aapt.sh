#!/usr/bin/env bash
# Run by Maven in generate-sources. Puts the classes of the AARs that copy-dependencies left in
# target/aar on the class paths (target/classes), compiles the app's, Capacitor's and the AARs'
# resources and assets with Debian's aapt into target/resources.ap_, generates the libraries'
# R classes into target/r, and tells Robolectric where the manifest and that apk are.
set -eu
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-x" "$t/r" "$t/assets"
mkdir -p "$t/aar-x" "$t/classes" "$t/r" "$t/assets" "$t/classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
pkgs=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither aapt 2's <id name=".."/> nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -m -J "$t/r" \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=cloud.galtetor.app
PROPS
