#!/bin/bash
# Android resource step of the Maven build: run by exec-maven-plugin in generate-sources, with the
# project base dir as working directory. Needs the Debian packages aapt, android-framework-res, unzip.
#
# usage: android-resources.sh MAIN_AARS TEST_AARS EXTRA_PACKAGES [more aapt arguments...]
#   MAIN_AARS, TEST_AARS: ':'-separated AAR files (dependency:build-classpath, includeTypes=aar)
#   EXTRA_PACKAGES: ':'-separated packages of the module that import R besides --custom-package
# A module without src/main/AndroidManifest.xml (stubs) only gets its AAR classes unpacked.
# out: target/generated-sources/r/**/R.java R of our package + one R per AAR package (aapt --extra-packages)
#      target/resources.ap_                 binary resources + binary manifest, loaded by Robolectric
#      target/classes, target/test-classes  classes.jar (+ libs/*.jar) of every main / test AAR, unpacked,
#                                           so they are on the javac, kotlinc and surefire class paths
set -euo pipefail

main_aars=$1 test_aars=$2 extra_packages=$3
shift 3
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}  # API 29
T=target
GEN=$T/generated-sources/r
# target/src: the module's sources less its build excludes, copied anew after this step (see the module pom)
rm -rf "$T/aar" "$GEN" "$T/src"
mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes"

res_args=()
packages=""
unpack() {  # unpack AAR $1, its Java classes into folder $2, remember its res folder and package
  local dir=$T/aar/$(basename "$1" .aar) jar
  unzip -qo "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    # keep META-INF: kotlinc needs the *.kotlin_module files (top-level functions such as bundleOf)
    [ ! -f "$jar" ] || unzip -qo "$jar" -d "$2"
  done
  if [ -d "$dir/res" ]; then
    # AGP 7+ writes <id name="x"/> into values.xml; aapt v1 only understands <item type="id" name="x"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
}
IFS=: read -r -a aars <<< "$main_aars"; for aar in "${aars[@]}"; do unpack "$aar" "$T/classes"; done
IFS=: read -r -a aars <<< "$test_aars"; for aar in "${aars[@]}"; do unpack "$aar" "$T/test-classes"; done
[ -f src/main/AndroidManifest.xml ] || exit 0

# androidx.core >= 1.7 declares <attr name="android:lStar"/> (API 31), unknown to the API 29
# framework-res.apk. Give aapt a second, tiny "android" package (-x: package id 0x01) that declares
# just that attribute under its real public id (android.R.attr.lStar = 0x01010647, see android-all's
# android/R$attr). Only aapt sees the stub; at run time Robolectric's SDK 35 framework has the real one.
stub=$T/framework-stub
mkdir -p "$stub/res/values"
echo '<manifest package="android"/>' > "$stub/AndroidManifest.xml"
cat > "$stub/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub/framework-stub.apk"

assets=(); [ ! -d src/main/assets ] || assets=(-A src/main/assets)

# Our res first: with several -S the first match wins, the others are overlays (--auto-add-overlay).
# The grep drops aapt's harmless "ResourceType W ... entry count inconsistent" noise about the stub.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK_RES" -I "$stub/framework-stub.apk" \
  -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -J "$GEN" --extra-packages "$packages:$extra_packages" \
  -F "$T/resources.ap_" "$@" \
  2> >(grep -v -e '^ResourceType W' -e '^$' >&2)
