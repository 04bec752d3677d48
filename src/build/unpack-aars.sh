#!/bin/bash
# Maven puts no AAR on a class path: this explodes the AARs that dependency:copy put into
# target/aar/main and target/aar/test, unzips their classes into the class folders, makes the
# library R classes with Debian's aapt and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/../.."
t=$PWD/target; g=$t/gen; rm -rf "$g"; mkdir -p "$g/res" "$t/classes" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$t"/aar/*/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  case $a in */test/*) out=$t/test-classes;; *) out=$t/classes;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x META-INF/MANIFEST.MF -d "$out"
  [ "$out" = "$t/classes" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  if [ -d "$d/res" ]; then
    r=$g/res/$(basename "$d"); cp -r "$d/res" "$r"; res+=(-S "$r")
    # Debian's aapt (API 29) reads neither <id name=…> nor android:lStar.
    find "$r" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  fi
done
[ -d src/main/res ] && res=(-S src/main/res "${res[@]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J "$g" -F "$g/resources.ap_" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d "$t/classes" $(find "$g" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.virtualcockpit\n' \
  "$PWD/src/main/AndroidManifest.xml" "$g/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
