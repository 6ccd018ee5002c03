#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs, links the Android resources with
# aapt2 (R classes + resource table for Robolectric), writes BuildConfig, builds the JNI library
# and mirrors the Kotlin/Java sources that are not excluded in pom.xml for the Kotlin compiler.
set -euo pipefail
BASE="$1"; FRAMEWORK_RES="$2"
T="$BASE/target"
mkdir -p "$T/aar" "$T/classes" "$T/flat" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/native"

# 1. AARs: classes.jar into target/classes, res/ compiled per AAR
EXTRA=""
AAR_ZIPS=()
for aar in "$T"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
    touch "$dir/.done"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f "$T/flat/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
    AAR_ZIPS+=("$T/flat/$name.zip")
    EXTRA="$EXTRA:$pkg"
  fi
done

# 2. own resources and the link
OWN="com.calrozo.sellebex24base:com.calrozo.sellebex24configs:com.calrozo.myutillibrary:com.example.serverlogic:com.calrozo.sellebex24presets:com.calrozo.sellebex24soundlibrary"
APP_ZIP=()
if [ -d "$BASE/src/main/res" ]; then
  rm -f "$T/flat/app.zip"
  aapt2 compile --dir "$BASE/src/main/res" -o "$T/flat/app.zip"
  APP_ZIP=(-R "$T/flat/app.zip")
fi
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK_RES" --manifest "$BASE/src/main/AndroidManifest.xml" \
  "${AAR_ZIPS[@]}" "${APP_ZIP[@]}" -A "$BASE/src/main/assets" --auto-add-overlay --no-version-vectors \
  --java "$T/generated-sources/r" --extra-packages "${EXTRA#:}:$OWN"
# the tree holds com.calrozo.sellebex24.Manifest already
rm -f "$T/generated-sources/r/com/calrozo/sellebex24/Manifest.java"

# 3. BuildConfig (as the Android build writes it, with the build time the settings screen shows)
mkdir -p "$T/generated-sources/r/com/calrozo/sellebex24base"
cat > "$T/generated-sources/r/com/calrozo/sellebex24base/BuildConfig.java" <<JAVA
package com.calrozo.sellebex24base;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.calrozo.sellebex24";
    public static final java.util.Date buildTime = new java.util.Date($(date +%s)000L);
}
JAVA

# 4. Robolectric's view of the linked app
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_custom_package=com.calrozo.sellebex24
PROPS

# 5. JNI library
if [ -d "$BASE/src/main/c" ]; then
  JH=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libnative_utils.so" "$BASE"/src/main/c/*.c
fi

# 6. sources for the Kotlin compiler: src/main/java less the excludes of pom.xml
rm -rf "$T/src-mirror"; mkdir -p "$T/src-mirror"
sed -n 's/.*<exclude>\(.*\)<\/exclude>.*/\1/p' "$BASE/pom.xml" > "$T/excludes.txt"
(cd "$BASE/src/main/java" && find . -name '*.java' -o -name '*.kt' | sed 's|^\./||' | grep -vxF -f "$T/excludes.txt" | xargs -r cp --parents -t "$T/src-mirror")
