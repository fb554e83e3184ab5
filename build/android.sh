#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and compiles the app's resources with Debian's aapt
# into R classes and a resource apk that Robolectric loads (test_config.properties).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

# unpack <aar folder> <classes folder>: each AAR in its own folder, its jars into the class folder
unpack() {
  mkdir -p "$2"
  for aar in "$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    # a test AAR that the main code has too is already on both class paths
    if [ "$1" != "$target/aars/main" ] && [ -d "$target/aars/main/$(basename "$(dirname "$aar")")" ]; then continue; fi
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      (cd "$dir" && jar xf "$aar")
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then (cd "$2" && jar xf "$jar" && rm -rf META-INF); fi
    done
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

# The assets the app serves: its own and the ffmpeg stand-in.
rm -rf "$target/assets" && mkdir -p "$target/assets"
cp -r "$base/src/main/assets/." "$target/assets/"
cp "$base/stubs/ffmpeg" "$target/assets/ffmpeg"

res=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/main/*/*.aar; do
  dir="$target/aar-unpacked/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
gen="$target/generated-sources/r"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" -A "$target/assets" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.dn.forefront2
PROPS
