#!/usr/bin/env bash
# Build step run by Maven (antrun): unpacks the AARs that Maven copied to target/aars/<scope>,
# puts their classes on the class path (target/classes or target/test-classes) and, for the main
# scope, runs aapt over the app's res, the stand-ins' res and the AARs' res to make R and the
# resource package that Robolectric loads (target/aapt/resources.ap_).
set -euo pipefail
scope="$1"
cd "$(dirname "$0")/.."
T=target
if [ "$scope" = test ]; then classes=$T/test-classes; else classes=$T/classes; fi
mkdir -p "$classes"
for aar in "$T"/aars/"$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    # test scope: only the AARs that the main scope lacks
    if [ "$scope" = test ] && [ -e "$T/aars/main/$name.aar" ]; then continue; fi
    dir=$T/aars/unpacked/$name
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
done
if [ "$scope" = test ]; then exit 0; fi

# aapt v1 rejects three things in the libraries' res: rewrite the copies, never the libraries.
rm -rf "$T/aar-res" && mkdir -p "$T/aar-res"
res_args=() ; assets=() ; packages=()
for dir in $(ls -d "$T"/aars/unpacked/* | sort); do
    name=$(basename "$dir")
    if [ -d "$dir/assets" ]; then assets+=(-A "$dir/assets"); fi
    if [ ! -d "$dir/res" ] || [ -z "$(ls -A "$dir/res")" ]; then continue; fi
    cp -r "$dir/res" "$T/aar-res/$name"
    find "$T/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
    res_args+=(-S "$T/aar-res/$name")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# forward @id/ references in the libraries' layouts: declare every id they create up front
mkdir -p "$T/aar-ids/values"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    find "$T/aar-res" \( -path '*/layout*/*.xml' -o -path '*/menu*/*.xml' \) -exec grep -hoE '@\+id/[A-Za-z0-9_]+' {} + \
        | sed 's#@+id/##' | sort -u | sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$T/aar-ids/values/ids.xml"
# the stand-ins' res gets an R of its own package too
packages+=(com.google.android.libraries.places)
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$T/generated-sources/r" "$T/aapt"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S stubs/res -S "$T/aar-ids" "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/aapt/resources.ap_"
