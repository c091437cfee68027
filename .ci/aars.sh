#!/usr/bin/env bash
# Writes .aar/aar-classes.jar: the AARs' classes, which Maven leaves off the class path, the R classes
# aapt links from our resources and theirs, and the test_config.properties Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
work=.aar/work
rm -rf .aar && mkdir -p "$work/aars" "$work/classes" "$work/gen"
mvn -q -B dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory="$work/aars"
res=(-S src/main/res)
packages=()
for aar in "$work"/aars/*.aar; do
    dir="$work/x/$(basename "$aar" .aar)"
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$work/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 reads no aapt2 <id name="x"/>.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" "${res[@]}" \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -J "$work/gen" -F "$PWD/.aar/resources.ap_"
javac -nowarn -d "$work/classes" $(find "$work/gen" -name R.java)
mkdir -p "$work/classes/com/android/tools"
cat > "$work/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/.aar/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=wix.com.mediamanager
PROPS
jar cf .aar/aar-classes.jar -C "$work/classes" .
rm -rf "$work"
