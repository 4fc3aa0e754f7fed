#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AARs that Maven resolved (it
# puts none on a class path), links the app's and the libraries' resources with aapt into
# target/resources.ap_ and the R sources, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/../.."
top=$PWD
aars=target/aar
rm -rf "$aars" target/generated-sources/r
mkdir -p "$aars" target/classes target/test-classes/com/android/tools target/generated-sources/r

runtime=$(cat target/aar-runtime.txt)
res_dirs=()
packages=()
# unpack LIST DEST: each AAR of the class-path LIST into target/aar, its classes into DEST
unpack() {
  local aar dir jar pkg
  for aar in ${1//:/ }; do
    dir=$aars/$(basename "$aar" .aar)
    [ -d "$dir" ] && continue
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qqo "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]
    done
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      [[ " ${packages[*]-} " == *" $pkg "* ]] || packages+=("$pkg")
    fi
  done
}
unpack "$runtime" target/classes
unpack "$(cat target/aar-test.txt)" target/test-classes
rm -rf target/classes/META-INF

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$extra" -F target/resources.ap_

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$top/target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=net.maximuma.iptv
PROPS
