#!/usr/bin/env bash
# Run by Maven (generate-sources) with the build directory as its argument: puts the classes of the
# support library's AARs on the class path, links the app's resources with theirs through Debian's
# aapt (writing R.java and resources.ap_), and points Robolectric at the linked resources.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

resources=()
packages=()
for aar in "$target"/deps/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        resources+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for jar in "$target"/deps/*.jar; do
    unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
done
# androidx.test:monitor comes as an AAR too; Robolectric needs its classes on the test class path.
for aar in "$target"/test-deps/*.aar; do
    unzip -q -o -p "$aar" classes.jar > "$target/aar/test-classes.jar"
    unzip -q -o "$target/aar/test-classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done

aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resources[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=quavono.esosocial
PROPERTIES
