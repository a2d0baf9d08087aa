#!/usr/bin/env bash
# Unpacks each AAR and puts its classes into target/aar-classes, makes R for the app and every library
# package with Debian's aapt, and the resource APK with the config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar-classes $T/classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
for a in $T/aar/*.aar; do
  d=${a%.aar}/
  unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/aar-classes
  done
  # androidx.core (FlexboxLayout's) repeats support-compat's attributes: its classes and R only
  [ -d "$d"res ] && [[ $a != *androidx.core.core-* ]] && res+=(-S "$d"res)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
done
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/app.ap_
cat > $T/classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=cn.renlatix.android
EOT
