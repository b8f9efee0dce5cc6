#!/usr/bin/env bash
# Android build step for Maven (run by exec-maven-plugin in generate-sources):
#   android-res.sh BASEDIR BUILDDIR [EXTRA_R_PACKAGES]
# - unpacks every AAR listed by dependency:build-classpath (target/aar-compile.txt, target/aar-test.txt),
#   unzips its classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes);
# - runs aapt over src/main/res + every AAR's res/ (app first, then Maven's dependency order),
#   src/main/assets + AAR assets/, writing R.java (constant ids) for the app and every library
#   with a non-empty R.txt, plus target/resources.ap_;
# - writes Robolectric's com/android/tools/test_config.properties pointing at resources.ap_.
set -euo pipefail
base=$1; out=$2; extra=${3:-}
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aars=$out/aars gen=$out/generated-sources/r
rm -rf "$aars" "$gen"; mkdir -p "$aars" "$gen" "$out/classes" "$out/test-classes"

res=() assets=() pkgs=()
[ -d "$base/src/main/res" ] && res+=(-S "$base/src/main/res")
[ -d "$base/src/main/assets" ] && assets+=(-A "$base/src/main/assets")
[ -n "$extra" ] && pkgs+=(${extra//:/ })

jarx() {  # unzip exit 1 = warnings only, 11 = empty jar
  local rc=0; unzip -qo "$1" -d "$2" || rc=$?
  [ $rc -le 1 ] || [ $rc -eq 11 ] || { echo "unzip $1 failed: $rc" >&2; exit $rc; }
}
unpack() {  # $1 list file (':'-separated), $2 classes dir, $3 dir prefix, $4 = 1 to use res/assets/R
  local i=0 f d j files=()
  IFS=: read -r -a files < "$1" || true
  for f in "${files[@]}"; do
    [ -n "$f" ] || continue
    i=$((i+1)); d=$aars/$3$(printf %02d $i)-$(basename "$f" .aar)   # index: two AARs are runtime-1.1.1
    mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then jarx "$j" "$2"; fi
    done
    [ "$4" = 1 ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
    if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then assets+=(-A "$d/assets"); fi
    if [ -s "$d/R.txt" ]; then   # its code uses <its package>.R
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$out/aar-compile.txt" "$out/classes" "" 1
unpack "$out/aar-test.txt" "$out/test-classes" t 0
rm -rf "$out/classes/META-INF" "$out/test-classes/META-INF"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
extra_pkgs=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$app_pkg" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  "${res[@]}" "${assets[@]}" \
  -J "$gen" --extra-packages "$extra_pkgs" \
  -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$out/resources.ap_" "$base/src/main/AndroidManifest.xml" "$app_pkg" \
  > "$out/test-classes/com/android/tools/test_config.properties"
