#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here:
#   unpack <aar-dir> <classes-dir>   unzip each AAR, put its classes.jar and libs/*.jar into <classes-dir>
#   res <aar-dir> <target-dir>       compile src/main/res with the AARs' res by aapt into
#                                    <target-dir>/android/resources.ap_ and R.java into <target-dir>/generated-sources/r
set -euo pipefail
mode=$1; aars=$2; out=$3

if [ "$mode" = unpack ]; then
  mkdir -p "$out"
  for aar in "$aars"/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
  done
  exit 0
fi

# res: the libraries' res, patched for aapt v1, then one aapt run for all.
android="$out/android"; rm -rf "$android"; mkdir -p "$android/res" "$out/generated-sources/r"
sources=(-S src/main/res); packages=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" "$android/res/$name"
    # aapt2's <id name="x"/> shorthand is unknown to aapt v1.
    find "$android/res/$name" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    sources+=(-S "$android/res/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# android:lStar (API 31) is missing from Debian's framework-res (API 29): a stub package declares it
# with its real id.
stub="$android/fwstub"; mkdir -p "$stub/res/values"
cat > "$stub/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$stub/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$android/fwstub.apk" 2>&1 | grep -v "entry count inconsistent" || true

# Nor does it know foregroundServiceType's specialUse (API 34): aapt gets the manifest without it;
# Robolectric reads the manifest itself.
sed 's/android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$android/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$android/AndroidManifest.xml" "${sources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$android/fwstub.apk" \
  -J "$out/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  -F "$android/resources.ap_" 2>&1 | grep -v -e 'is beyond type entryCount' -e 'entry count inconsistent' || true
test -f "$android/resources.ap_"
