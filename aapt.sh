#!/usr/bin/env bash
# Android resource step of the Maven build (run by exec-maven-plugin in generate-sources), using Debian's aapt v1.
# In:  target/aar/*.aar (copied there by maven-dependency-plugin), src/main/{AndroidManifest.xml,res}
# Out: target/classes/**            each AAR's classes.jar unpacked (so it is on javac's and surefire's class path)
#      target/generated-sources/r   R.java of the app and of every library package whose classes use their R
#      target/resources.ap_         compiled resources; target/test-classes/com/android/tools/test_config.properties
#                                   tells Robolectric where they are (binary resources mode)
set -euo pipefail
cd "$(dirname "$0")"
T=target PKG=com.jaltenor.sokar.stormwarning GEN=target/generated-sources/r
res=() pkgs=()
trap 'rm -f $T/aar/*.aar' EXIT   # else AARs of versions no longer resolved would be picked up by the next build
# skip everything when no input changed (keeps R.java untouched, so javac has nothing to recompile)
sum=$({ stat -c '%n %s' $T/aar/*.aar; find aapt.sh src/main/AndroidManifest.xml src/main/res -type f -printf '%p %s %T@\n'; } | md5sum)
[ -f $T/resources.ap_ ] && [ -f $T/test-classes/com/android/tools/test_config.properties ] \
  && [ "$(cat $T/aapt.sum 2>/dev/null)" = "$sum" ] && { echo "aapt.sh: up to date"; exit 0; }
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -q -o "$d/classes.jar" -d $T/classes
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    unzip -p "$d/classes.jar" | grep -a "${p//.//}/R\\$" >/dev/null && pkgs+=("$p")  # no grep -q: SIGPIPE + pipefail
  fi
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  # aapt2-only syntax that aapt v1 rejects: <id name=".."/>, re-declared formats of android: attrs,
  # and forward references "@id/x" to ids declared later in the same file
  find "$d/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#"@id/#"@+id/#g' {} +
done
rm -rf $GEN; mkdir -p $GEN
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
# app res first: with aapt v1 the first -S wins, later ones are overlays (--auto-add-overlay adds what is new)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $GEN -F $T/resources.ap_ --extra-packages $extra
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$PKG
P
echo "$sum" > $T/aapt.sum
