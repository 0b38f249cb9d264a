#!/bin/sh
# Unpacks the Android libraries (aar) into the class folders and builds R and the resource table with aapt.
set -e
cd target
res=""; pkgs=""
for a in aar/*.aar test-aar/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}; classes=classes
  case $a in test-aar/*) classes=test-classes;; esac
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $classes
  if [ $classes = classes ] && [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    # androidx.cardview and com.google.android.play.corecommon keep the R.java of the first commit
    [ -f "../src/main/java/$(echo "$pkg" | tr . /)/R.java" ] || pkgs="$pkgs:$pkg"
  fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
