#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied every AAR into target/aars/{main,test}/.
#   1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (main) or target/test-classes (test)
#   2. app res + every AAR's res -> one resource apk (target/resources.ap_) with Debian's aapt (v1),
#      plus R.java for every library package (target/generated-sources/r); the app's own R is
#      hand-written in src/main/java, so the generated one is dropped.
#   3. test_config.properties for Robolectric (binary resources), as AGP would hand it over.
# Usage: android-res.sh BASEDIR TARGETDIR APP_PACKAGE
set -euo pipefail
base=$1 target=$2 app_pkg=$3
aars=$target/aars
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

# ---- 0. unpack each .aar (copied by maven-dependency-plugin) into its own directory -----
for kind in main test; do
  for f in "$aars/$kind"/*.aar; do
    [ -f "$f" ] || continue
    d=${f%.aar}
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; unzip -qo "$f" -d "$d"; fi
  done
done

# ---- 1. classes -------------------------------------------------------------------------
for kind in main test; do
  dest=$target/classes
  [ "$kind" = test ] && dest=$target/test-classes
  mkdir -p "$dest"
  for d in "$aars/$kind"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
  done
done

# ---- 2. resources -----------------------------------------------------------------------
work=$target/android-res
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/generated-sources/r"

# merged manifest: the app's, plus the activity that ui-test-manifest would merge in for tests
manifest=$work/AndroidManifest.xml
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$base/src/main/AndroidManifest.xml" > "$manifest"

# androidx.core (>= 1.7) declares <attr name="android:lStar"/> (API 31), which the Android 10
# framework-res.apk lacks. Give aapt a second, tiny "android" package (id 0x01, built with -x)
# that holds just that attribute, at its real id (android.R.attr.lStar = 0x01010647), and the
# manifest's android:dataExtractionRules (API 31, 0x0101063e) likewise.
mkdir -p "$work/lstar/res/values"
echo '<manifest package="android"/>' > "$work/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/><attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>' \
  > "$work/lstar/res/values/values.xml"
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -I "$framework" -F "$work/lstar.apk" 2>/dev/null

res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$aars"/main/*/ "$aars"/test/*/; do
  [ -d "$d" ] || continue
  name=$(basename "$d")
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
    # work on a copy: some library resources need patching for aapt v1
    cp -r "${d}res" "$work/$name"
    # aapt v1 knows <item type="id" name="x"/> but not aapt2's <id name="x"/>
    find "$work/$name" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$work/$name")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
  if [ -n "$p" ] && [ "$p" != "$app_pkg" ] && [ -s "${d}R.txt" ]; then pkgs+=("$p"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# -S order = precedence (first wins): app first, then the AARs; --auto-add-overlay lets the
# later -S dirs add resources instead of only overriding them.
if ! aapt package -f -m --auto-add-overlay \
    -M "$manifest" -I "$framework" -I "$work/lstar.apk" \
    "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" 2> "$work/aapt.log"; then
  cat "$work/aapt.log" >&2; exit 1
fi
# the two "android" packages make aapt warn about entry counts, harmlessly: hide that noise
grep -v -e 'ResTable_typeSpec entry count inconsistent' -e 'is beyond type entryCount' "$work/aapt.log" >&2 || true

# the app's R is hand-written (src/main/java); check that every id in it is what aapt assigned
# (res/values/public.xml pins them), then drop aapt's copy so the two do not clash
gen_r=$target/generated-sources/r/${app_pkg//.//}/R.java
own_r=$base/src/main/java/${app_pkg//.//}/R.java
ids() { awk 'match($0, /class [A-Za-z_]+/) { c = substr($0, RSTART + 6, RLENGTH - 6) }
             match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) { s = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", s); split(s, kv, "="); print c "." kv[1] "=" tolower(kv[2]) }' "$1" | sort; }
if [ -f "$own_r" ]; then
  wrong=$(comm -23 <(ids "$own_r") <(ids "$gen_r"))
  if [ -n "$wrong" ]; then echo "ids in $own_r that aapt did not assign (fix res/values/public.xml):" >&2; echo "$wrong" >&2; exit 1; fi
fi
rm -f "$gen_r"

# ---- 3. Robolectric's view of the "AGP" outputs -----------------------------------------
cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=$app_pkg
EOF
