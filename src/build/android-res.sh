#!/bin/sh
# Run by Maven (pom.xml) with the build directory: unpacks the AARs that the dependency plugin copied,
# puts their classes beside the project's, links the manifest and all resources with Debian's aapt into
# the resource apk that Robolectric reads, and writes the R classes of this package and the libraries.
set -e
out=$1
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $fw ]; then
  apt-get update && apt-get install -y aapt android-framework-res unzip
fi
res="-S src/main/res"
for aar in "$out"/aar/*.aar; do
  unzip -qo "$aar" -d "${aar%.aar}"
  unzip -qo "${aar%.aar}/classes.jar" -x 'META-INF/*' -d "$out/classes"
  if [ -d "${aar%.aar}/res" ]; then res="$res -S ${aar%.aar}/res"; fi
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $fw $res -J "$out/generated-sources/r" \
  --extra-packages com.google.android.material:androidx.core:androidx.appcompat:androidx.coordinatorlayout \
  -F "$out/resources.apk"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cyrivia.plugin.view\n' \
  "$PWD/src/main/AndroidManifest.xml" "$out/resources.apk" > "$out/test-classes/com/android/tools/test_config.properties"
