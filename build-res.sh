#!/usr/bin/env bash
# Puts the classes of the AARs in target/aar on the class path; aapt makes their R classes and the apk.
set -euo pipefail
res=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] || continue
    # aapt v1 takes ids only as items.
    find "$dir/res" -name values.xml -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -J target/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
