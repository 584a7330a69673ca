#!/usr/bin/env bash
# Called by the pom (generate-sources): unpacks the AARs onto the class paths, makes R for the app
# and for every AAR with resources using Debian's aapt, writes Robolectric's test_config.properties,
# and builds the sqliteX stand-in library (stubs/native) that SelnozaDbHelper loads.
# Usage: android-resources.sh <build dir> <framework-res.apk>
set -e
T=$1
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"

unpack() {
    for a in "$1"/*.aar; do
        d="$T/aar-x/$(basename "$a" .aar)"
        [ -d "$d" ] || unzip -qo "$a" -d "$d"
        [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
    done
}
unpack "$T/aar" "$T/classes"
unpack "$T/aar-test" "$T/test-classes"

res=()
packages=""
for a in "$T"/aar/*.aar; do
    d="$T/aar-x/$(basename "$a" .aar)"
    if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" --extra-packages "${packages#:}" -I "$2" -F "$T/app.ap_"

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=app.selnoza\n' \
    "$T/app.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"

gcc -shared -fPIC -o "$T/native/libsqliteX.so" stubs/native/sqliteX.c
