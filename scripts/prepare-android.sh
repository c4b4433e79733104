#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, puts their classes on the
# class path, makes R.java and the resource package with Debian's aapt, and writes the
# test_config.properties that tells Robolectric where the manifest and resources are.
set -euo pipefail
root=$(pwd)
target=${1:-$root/target}
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name/
    if [ ! -f "$target/aar/.$name.unpacked" ]; then
        mkdir -p "$dir"
        unzip -o -q "$aar" -d "$dir"
        for jar in "$dir"classes.jar "$dir"libs/*.jar; do
            if [ -f "$jar" ]; then unzip -o -q "$jar" -d "$target/classes"; fi
        done
        touch "$target/aar/.$name.unpacked"
    fi
    if [ -d "${dir}res" ] && [ -n "$(ls -A "${dir}res")" ] && [[ $name != androidx.* ]]; then
        res_args+=(-S "${dir}res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -1)")
    fi
done
packages+=(com.garmeren.android.poker)

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
    --custom-package com.garmeren.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

{
    echo "android_merged_manifest=$root/src/main/AndroidManifest.xml"
    echo "android_resource_apk=$target/resources.ap_"
    echo "android_custom_package=com.garmeren.android"
    if [ -d src/main/assets ]; then echo "android_merged_assets=$root/src/main/assets"; fi
} > "$target/test-classes/com/android/tools/test_config.properties"
