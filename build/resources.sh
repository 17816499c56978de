#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that copy-dependencies left in
# target/aars: their classes go on the class path (the test-only androidx.test ones into
# target/test-classes), their res join src/main/res in Debian's aapt, which writes R for
# the app and each library and packs the resource .ap_ that Robolectric loads.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    case "$d" in */androidx.test.*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    if [ "$out" = "$t/classes" ] && [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/adpil.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app keeps its own Manifest class (src/main/java); aapt's would clash with it.
rm -f "$t/generated-sources/r/com/lanralia/adpil/Manifest.java"
echo "android_resource_apk=$PWD/$t/adpil.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
