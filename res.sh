#!/bin/sh
# Unpacks the AAR dependencies (copied to target/aar by maven-dependency-plugin) and links all
# resources with aapt into R.java and target/resources.ap_.
set -e
t=target; mkdir -p $t/classes $t/generated-sources/r
S="-S src/main/res"; P=""
for a in $t/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; (cd $d && jar xf ../$(basename $a))
  [ -f $d/classes.jar ] && (cd $t/classes && jar xf ../../$d/classes.jar)
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    S="$S -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); P="$P${P:+:}$p"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$P" -M src/main/AndroidManifest.xml $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
# A/Manifest.java is the form aapt writes for the app's permissions: keep that one
rm -f $t/generated-sources/r/com/velnenor/androidapp/cameraaddon/areffect/Manifest.java
