#!/bin/bash
# Unpacks the support library's AARs (copied to target/aars by the pom), puts their classes on the
# class path (target/classes) and runs Debian's aapt over the app's and the AARs' resources: it writes
# R for the app and for every library package whose AAR has a non-empty R.txt, the resource package
# that Robolectric loads, and the test config that points Robolectric at them. Builds that run at
# the same time wait for each other, and only changed R files are replaced.
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/generated-test-resources/com/android/tools
exec 9>$T/.aapt.lock
flock 9
if [ ! -f $T/aar/.unpacked ]; then
  for f in $T/aars/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    case "$(basename "$f")" in
      androidx.test.*) ;;  # test-only; surefire puts its classes.jar on the test class path
      *) [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' ;;
    esac
  done
  touch $T/aar/.unpacked
fi
res=() extra=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p src/main/assets
ex=$(IFS=:; echo "${extra[*]}")
tmp=$(mktemp -d $T/aapt.XXXXXX); mkdir -p "$tmp/r"
trap 'rm -rf "$tmp"' EXIT
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I $FW ${ex:+--extra-packages $ex} \
  -J "$tmp/r" -F "$tmp/app.ap_"
(cd "$tmp/r" && find . -name R.java) | while read -r f; do
  cmp -s "$tmp/r/$f" "$T/generated-sources/r/$f" || { mkdir -p "$(dirname "$T/generated-sources/r/$f")"; cp "$tmp/r/$f" "$T/generated-sources/r/$f"; }
done
mv -f "$tmp/app.ap_" $T/app.ap_
cat > $T/generated-test-resources/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_resource_apk=$(pwd)/$T/app.ap_
P
