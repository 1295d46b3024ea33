#!/usr/bin/env bash
# Unpacks each AAR to $T/aar/<group.artifact>/ and its classes into $T/classes (test-only AARs into
# $T/test-classes), runs Debian's aapt (v1) for the R classes of com.pellebex and of every library
# package with an R.txt and for the resource package that Robolectric loads through
# test_config.properties.
set -eu
T="$1"; FW="$2"; APP_PKG="$3"
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
unpack() { # $1: an .aar; $2: where its classes go
  n=$(basename "$1" .aar)
  mkdir -p "$T/aar/$n"
  unzip -qo "$1" -d "$T/aar/$n"
  for j in "$T/aar/$n/classes.jar" "$T/aar/$n"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' || case $? in 1|11) ;; *) exit 1 ;; esac; fi  # 1: an empty jar, 11: no manifest
  done
}
for f in "$T"/aar-files/main/*.aar; do unpack "$f" "$T/classes"; done
for f in "$T"/aar-files/all/*.aar; do
  if [ ! -e "$T/aar-files/main/$(basename "$f")" ]; then unpack "$f" "$T/test-classes"; fi
done
RES=""; PKGS="$APP_PKG"
for d in "$T"/aar/*; do
  # androidx.* AARs come only with firebase-messaging 22; their attrs clash with the support
  # library's ("already defined with incompatible format"), so they give R class names only.
  case "$(basename "$d")" in
    androidx.*) ;;
    *) if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES="$RES -S $d/res"; fi ;;
  esac
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
ASSETS=""
if [ -d src/main/assets ]; then ASSETS="-A src/main/assets"; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$PKGS" -F "$T/resources.ap_"
{
  echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$T/resources.ap_"
  echo "android_custom_package=$APP_PKG"
} > "$T/test-classes/com/android/tools/test_config.properties"
