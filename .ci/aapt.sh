#!/bin/bash
# Usage: aapt.sh <target-dir> [framework-res.apk].  Expects every AAR copied to <target>/aars/*.aar
# (maven-dependency-plugin:copy-dependencies; its unpack goals have no 'aar' unarchiver). Produces:
#   - AAR classes.jar (+ libs/*.jar) unpacked into <target>/classes (compile + test class path)
#   - R.java for cctv.camera.monitor.wallpaper.free and every library package, <target>/resources.ap_ (app + library res merged)
set -euo pipefail
T=$1
FRAMEWORK=${2:-/usr/share/android-framework-res/framework-res.apk}
res=(); pkgs=()
for a in "$T"/aars/*.aar; do
  d=${a%.aar}/
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'
  done
  [ -d "$d"res ] && res+=(-S "$d"res)
  # the library's code uses an R class in its own package iff its R.txt lists symbols
  [ -s "$d"R.txt ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
done
rm -rf "$T/generated-sources/aapt"; mkdir -p "$T/generated-sources/aapt"
extra=$(IFS=:; echo "${pkgs[*]}")
set -x
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
