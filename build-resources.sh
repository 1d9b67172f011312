#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aars, puts their classes into
# target/classes, makes R and target/resources.ap_ with Debian's aapt, and writes the
# test_config.properties that Robolectric reads.
set -euo pipefail
top=$(pwd)
target=$top/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-unpacked/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$target/classes/META-INF"

# The screens' asset track: a silent WAV (8 kHz, 8-bit mono, 0.1 s), made here rather than committed.
mkdir -p "$top/src/main/assets"
{ printf 'RIFF\x44\x03\x00\x00WAVEfmt \x10\x00\x00\x00\x01\x00\x01\x00\x40\x1f\x00\x00\x40\x1f\x00\x00\x01\x00\x08\x00data\x20\x03\x00\x00'
  head -c 800 /dev/zero | tr '\0' '\200'; } > "$top/src/main/assets/silence.wav"

assets_args=()
if [ -d "$top/src/main/assets" ]; then
    assets_args=(-A "$top/src/main/assets")
fi
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m -J "$target/generated-sources/r" -M "$top/src/main/AndroidManifest.xml" \
    -S "$top/src/main/res" "${res_args[@]}" "${assets_args[@]}" -I "$framework" \
    --auto-add-overlay --extra-packages "$extra" -F "$target/resources.ap_"

{
    echo "android_resource_apk=$target/resources.ap_"
    echo "android_merged_manifest=$top/src/main/AndroidManifest.xml"
    if [ -d "$top/src/main/assets" ]; then
        echo "android_merged_assets=$top/src/main/assets"
    fi
} > "$target/test-classes/com/android/tools/test_config.properties"
