#!/usr/bin/env bash
# Generates R (app, library and AAR packages), BuildConfig and the resource APK from src/main/res and the unpacked AARs.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-$PWD/target}; G=$T/generated-sources/r
mkdir -p $G/com/talretor/securebrowser $T/classes $T/test-classes/com/android/tools
S=(); A=(); P=(com.brarilia.common com.solvario.sociallogin)
[ -d src/main/assets ] && A=(-A src/main/assets)
for f in $T/aar/*.aar; do d=${f%.aar}; [ -d "$d" ] || unzip -qo "$f" -d "$d"; done
for d in $T/aar/*/; do
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "$d/classes.jar" -x 'META-INF/*' >/dev/null 2>&1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S+=(-S "$d/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay -J $G -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${P[*]}")" -F $T/resources.ap_
cat > $G/com/talretor/securebrowser/BuildConfig.java <<J
package com.talretor.securebrowser;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talretor.securebrowser";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean IsDebuging = false;
}
J
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.talretor.securebrowser
P
