#!/usr/bin/env bash
# Android side of the Maven build: unpacks the AndroidX AARs that Maven copied to target/aar, puts
# their classes on the class path (test-scope AARs on the test class path) and links the app's and
# the libraries' res/ with Debian's aapt into the R classes and the resource package that
# Robolectric reads (through com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for scope in main test; do
  dest=$t/classes
  [ $scope = test ] && dest=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ $scope = main ]; then
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ru.telralor.td
PROPS
