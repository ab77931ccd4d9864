#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (target/aars.txt, target/test-aars.txt): their classes go to
# target/classes (test ones to target/test-classes), their resources to aapt, which makes R for the app and for
# each library, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # list file, class folder
    local n=0
    tr ":" "\n" < "$1" | while read -r aar || [ -n "$aar" ]; do
        [ -n "$aar" ] || continue
        n=$((n + 1))
        local d="$T/aar/$(basename "$2")-$n"
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            # exit 11: the jar holds nothing but META-INF (support-v4 28 is such an umbrella)
            [ ! -f "$j" ] || unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
        done
    done
}
unpack "$T/aars.txt" "$T/classes"
# test scope lists the runtime AARs again: only the ones that are test-only go to test-classes
grep -o '[^:]*' "$T/test-aars.txt" | grep -vxF -f <(grep -o '[^:]*' "$T/aars.txt") | paste -sd: > "$T/test-only-aars.txt" || true
unpack "$T/test-only-aars.txt" "$T/test-classes"

res_args=()
packages="com.elnonia.autolayout"
for d in "$T"/aar/classes-*; do
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        [ "$p" = "me.dm7.barcodescanner.zxing" ] || packages="$packages:$p"
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$FRAMEWORK" --custom-package com.elnonia.app --extra-packages "$packages" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
# the first commit holds com.elnonia.app.Manifest (the custom permission's name)
rm -f "$T/generated-sources/r/com/elnonia/app/Manifest.java"
