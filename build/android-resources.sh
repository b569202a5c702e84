#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun-plugin in generate-sources):
# unpacks the support libraries' AARs (classes into target/classes, res/ for aapt; the tests' AARs
# into target/test-classes), zips the bundled
# widget into the app's assets, and runs Debian's aapt to make the R classes and the resource apk
# that Robolectric's binary resource mode reads (see src/test/resources/.../test_config.properties).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$(mkdir -p "${1:-$base/target}" && cd "${1:-$base/target}" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/assets"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]  # 11: a jar with nothing but META-INF
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# AARs that only the tests use (Robolectric's androidx.test parts): classes into target/test-classes.
mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
    [ -f "$target/aars/$(basename "$aar")" ] && continue
    unzip -p "$aar" classes.jar > "$target/test-aar-classes.jar"
    unzip -qo "$target/test-aar-classes.jar" -d "$target/test-classes" -x 'META-INF/*' || [ $? -eq 11 ]
done

# The bundled widget: widget.zip holds the folder "widget" that the splash unpacks (WidgetInstaller).
rm -f "$target/assets/widget.zip"
(cd "$base/src/main" && zip -qr "$target/assets/widget.zip" widget)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -A "$target/assets" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"
