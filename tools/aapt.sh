#!/bin/bash
# Unpacks the support library's AARs (copied to target/aars by the pom), puts their classes on the
# class path (target/classes) and runs Debian's aapt over the app's and the AARs' resources: it writes
# R for the app and for every library package whose AAR has a non-empty R.txt, the resource package
# that Robolectric loads, and the test config that points Robolectric at them.
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/generated-test-resources/com/android/tools
res=() extra=()
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  case "$(basename "$f")" in
    androidx.test.*) ;;  # test-only; surefire puts its classes.jar on the test class path
    *) [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' ;;
  esac
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p src/main/assets
ex=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I $FW ${ex:+--extra-packages $ex} \
  -J $T/generated-sources/r -F $T/app.ap_
abs=$(pwd)/$T
cat > $T/generated-test-resources/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_resource_apk=$abs/app.ap_
P
