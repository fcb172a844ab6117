#!/usr/bin/env bash
# Build steps that Maven has no plugin for: unpack the AARs onto the class path, make R with
# Debian's aapt, write BuildConfig. Called by maven-antrun-plugin: android.sh <basedir> <build dir>
set -euo pipefail
base=$1; t=$2
aars=$t/aars; gen=$t/generated-sources/aapt; cfg=$t/generated-sources/buildconfig
list=$(tr ':' '\n' < "$t/aar-classpath.txt" | grep '\.aar$' | sort)
if [[ "$list" != "$(cat "$aars/.list" 2>/dev/null)" ]]; then
  rm -rf "$aars" "$t/classes"; mkdir -p "$aars" "$t/classes"
  for a in $list; do
    d=$aars/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [[ -f $j ]] && unzip -qo "$j" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF' -d "$t/classes"; done
    if [[ -d $d/res ]]; then   # what aapt v1 can't read in AAPT2-era resources
      find "$d/res" -name '*.xml' -path '*values*' -exec perl -0pi -e 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g; s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="$1"/g' {} +
      find "$d/res" -name '*.xml' -path '*layout*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    fi
  done
  echo "$list" > "$aars/.list"
fi
# test-only AARs (androidx.test): classes only, into target/test-classes
for a in $(tr ':' '\n' < "$t/aar-test-classpath.txt" | grep '\.aar$'); do
  grep -qxF "$a" <<<"$list" && continue
  d=$t/test-aars/$(basename "$a" .aar); [[ -d $d ]] && continue
  mkdir -p "$d" "$t/test-classes"; unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF' -d "$t/test-classes"
done
res=(-S "$base/src/main/res"); pkgs=com.metropcs.metrosmartride
for d in "$aars"/*/; do
  [[ -d $d/res ]] && res+=(-S "$d/res")
  if [[ -s $d/R.txt ]]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2); pkgs+=":$p"
  fi
done
rm -rf "$gen"; mkdir -p "$gen" "$t/assets"; [[ -d $base/src/main/assets ]] && cp -r "$base/src/main/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --no-crunch -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  --custom-package io.moj.mobile.android.motion --extra-packages "$pkgs" -J "$gen" -F "$t/resources.ap_"
mkdir -p "$cfg/io/moj/mobile/android/motion"
cat > "$cfg/io/moj/mobile/android/motion/BuildConfig.java" <<J
package io.moj.mobile.android.motion;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "io.moj.mobile.android.motion";
}
J
