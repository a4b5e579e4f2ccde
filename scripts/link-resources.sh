#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the
# class path (target/classes) and links the app's, Capacitor's and the AARs' resources with aapt
# into target/resources.ap_ for Robolectric. R classes are written for the library packages only.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
gen=$target/generated-sources/aapt
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
resources=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither the <id> tag nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|android:lStar|android_lStar|g' {} +
    if grep -rq 'android_lStar' "$dir/res/values" 2>/dev/null && ! grep -rq '<attr format="float" name="android_lStar"' "$dir/res/values"; then
      sed -i 's|</resources>|<attr format="float" name="android_lStar"/></resources>|' "$dir/res/values/values.xml"
    fi
    resources+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  -A "$capacitor/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -m -J "$gen" \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
PROPS
