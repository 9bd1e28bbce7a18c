#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (cwd = project basedir).
# 1) puts classes.jar (+ libs/*.jar) of every test-scoped AAR (androidx.test:monitor...) into target/test-classes
#    (main AAR classes come from the android-libs module)
# 2) runs Debian's aapt over src/main/res + every AAR's res/ -> R.java for the app and every library package,
#    and target/android/resources.ap_ for Robolectric's binary resource mode
# 3) writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
AAPT=${AAPT:-aapt}
ANDROID_JAR=${ANDROID_JAR:-/usr/share/android-framework-res/framework-res.apk}
T=target
SRC=${SRC:-../src/main}
OUT_R=$T/generated-sources/r
ANDROID_OUT=$T/android
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$ANDROID_JAR" ] || { echo "$ANDROID_JAR missing: apt-get install android-framework-res" >&2; exit 1; }

unzip_to() { # $1 = zip, $2 = dir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$(realpath "$1")"); fi
}
# explode each copied .aar into a directory of the same name
shopt -s nullglob
for a in $T/aar/main/*.aar $T/aar/test/*.aar; do rm -rf "${a%.aar}"; unzip_to "$a" "${a%.aar}"; done
shopt -u nullglob

extract_classes() { # $1 = dir of unpacked aars, $2 = class output dir
  mkdir -p "$2"
  shopt -s nullglob
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      unzip_to "$j" "$2"
    done
  done
  shopt -u nullglob
}
extract_classes $T/aar/test $T/test-classes

# aapt 1 does not know the res/navigation type (aapt2-only): stage app res with navigation*/ -> xml*/
# and @navigation/ -> @xml/, then add an R.navigation alias class to the generated R.java
rm -rf "$ANDROID_OUT"; mkdir -p "$ANDROID_OUT"
STAGED=$ANDROID_OUT/res-app
cp -r "$SRC"/res "$STAGED"
NAV_NAMES=()
shopt -s nullglob
for nd in "$STAGED"/navigation*; do
  qual=${nd#"$STAGED"/navigation}
  mkdir -p "$STAGED/xml$qual"
  for f in "$nd"/*.xml; do NAV_NAMES+=("$(basename "$f" .xml)"); mv "$f" "$STAGED/xml$qual/"; done
  rmdir "$nd"
done
shopt -u nullglob
grep -rl '@navigation/' "$STAGED" | xargs -r sed -i 's#@navigation/#@xml/#g'

# resources: app first (highest priority), then libraries (staged copies, patched for aapt 1)
RES=(-S "$STAGED")
PKGS=()
shopt -s nullglob
for d in $T/aar/main/*/; do
  name=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    cp -r "$d"res "$ANDROID_OUT/res-lib-$name"
    RES+=(-S "$ANDROID_OUT/res-lib-$name")
  fi
  # every library with an R.txt gets an R class in its own package (same ids, via --extra-packages)
  if [ -s "$d"R.txt ] && [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
done
# aapt 1: '<attr format=".." name="android:x"/>' inside declare-styleable is a redefinition error -> drop format
grep -rl --include='*.xml' 'name="android:' "$ANDROID_OUT"/res-* | xargs -r sed -i -E \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
# aapt 1 cannot resolve forward references '@id/x' (aapt2 can): declare every id used anywhere up front
mkdir -p "$STAGED/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$ANDROID_OUT"/res-* | sed -E 's#@\+?id/##' | sort -u | sed 's#.*#    <item type="id" name="&"/>#'
  echo '</resources>'; } > "$STAGED/values/zz_aapt1_ids.xml"
shopt -u nullglob
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx 'com.sahaj.schoolbusmanager' | paste -sd: -)
rm -rf "$OUT_R"; mkdir -p "$OUT_R"
cp "$SRC"/AndroidManifest.xml "$ANDROID_OUT"/AndroidManifest.xml
mkdir -p "$ANDROID_OUT"/assets
"$AAPT" package -f -m --auto-add-overlay \
  -M "$ANDROID_OUT"/AndroidManifest.xml -I "$ANDROID_JAR" "${RES[@]}" \
  -J "$OUT_R" --extra-packages "$EXTRA" \
  -F "$ANDROID_OUT"/resources.ap_
APP_R=$OUT_R/com/sahaj/schoolbusmanager/R.java
if [ ${#NAV_NAMES[@]} -gt 0 ]; then
  { sed '$d' "$APP_R"   # drop the final "}" of class R
    echo "    public static final class navigation {"
    for n in $(printf '%s\n' "${NAV_NAMES[@]}" | sort -u); do echo "        public static final int $n = xml.$n;"; done
    echo "    }"
    echo "}"; } > "$APP_R.tmp" && mv "$APP_R.tmp" "$APP_R"
fi
# Robolectric binary-resources config (read from the test class path)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$ANDROID_OUT/AndroidManifest.xml
android_resource_apk=$PWD/$ANDROID_OUT/resources.ap_
android_merged_assets=$PWD/$ANDROID_OUT/assets
android_custom_package=com.sahaj.schoolbusmanager
PROPS
echo "build-res: $(ls $T/aar/main/*.aar | wc -l) main AARs, $(ls $T/aar/test/*.aar 2>/dev/null | wc -l) test AARs, R packages: com.sahaj.schoolbusmanager:$EXTRA"
