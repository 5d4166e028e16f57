#!/usr/bin/env bash
# Unpacks the support library's AARs onto the class path and makes R.java and the resource apk
# with Debian's aapt. Called by Maven in generate-sources with the build folder as $1.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")" && pwd)"
aars="$target/aar"
res_args=()
packages=()
for scope in compile test; do
    dest="$target/classes"
    [ "$scope" = test ] && dest="$target/test-classes"
    mkdir -p "$dest"
    for aar in "$aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$aars/unpacked/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qq -o "$jar" -d "$dest"
        done
        if [ "$scope" = compile ]; then
            [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            fi
        fi
    done
done
out="$target/aapt"
rm -rf "$out"
mkdir -p "$out" "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$out" -F "$target/resources.ap_"
# aapt writes a Manifest.java beside R.java when the manifest declares a permission: only R.java
# goes onto the source path, so the project's own Manifest class stays the one that compiles.
(cd "$out" && find . -name R.java -exec cp --parents {} "$target/generated-sources/r/" \;)
