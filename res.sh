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
# Sound assets are read with AssetManager.openFd, which needs them stored uncompressed (-0 oga).
aapt package -f -m --auto-add-overlay -0 oga --extra-packages "$P" -M src/main/AndroidManifest.xml $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
# A/Manifest.java is the form aapt writes for the app's permissions: keep that one
rm -f $t/generated-sources/r/com/velnenor/androidapp/cameraaddon/areffect/Manifest.java
# The test build: the same resources, with the pinned certificate (assets/DigiCertCA.crt) replaced by a
# test CA made here, whose key the loopback server stand-ins of stubs/host serve with.
if [ ! -f $t/test-ca.p12 ]; then
  keytool -genkeypair -keystore $t/test-ca.p12 -storetype PKCS12 -storepass testca -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext san=ip:127.0.0.1,dns:localhost \
    -ext bc:c 2>/dev/null
fi
rm -rf $t/test-assets; cp -r src/main/assets $t/test-assets
keytool -exportcert -rfc -keystore $t/test-ca.p12 -storepass testca -alias server -file $t/test-assets/DigiCertCA.crt 2>/dev/null
aapt package -f --auto-add-overlay -0 oga -M src/main/AndroidManifest.xml $S -A $t/test-assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/test-resources.ap_
