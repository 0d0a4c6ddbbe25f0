#!/usr/bin/env bash
# Unpacks the aars that Maven copied into target/aars (classes into target/classes,
# res beside) and target/test-aars (classes into target/test-classes), then runs aapt: R for the app and for each library package, and
# target/resources.ap_ with the compiled resources, which Robolectric loads.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
t="$root/target"
mkdir -p "$t/classes" "$t/aar" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            (cd "$t/classes" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*')
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
# Robolectric's own aars (androidx.test) go on the test classpath only.
for aar in "$t"/test-aars/*.aar; do
    [ -e "$aar" ] || continue
    unzip -q -o -p "$aar" classes.jar > "$t/test-aar.jar"
    (cd "$t/test-classes" && unzip -q -o "$t/test-aar.jar" 'androidx/*')
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_custom_package=com.lannonor.kandian\n' "$t/resources.ap_" \
    > "$t/test-classes/com/android/tools/test_config.properties"
