#!/usr/bin/env bash
# Unpacks the AARs, merges their classes into one jar, makes R and the resource apk with aapt,
# and builds the native stand-ins of stubs/native.
set -eu
out=target/android; rm -rf "$out"; mkdir -p "$out/classes" "$out/gen" "$out/test-classes"
res=() pkgs=()
for aar in target/aar-files/*.aar; do
  n=$(basename "$aar" .aar); d=target/aar/$n; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$OLDPWD/$aar")
  dest=$out/classes; [[ $n == *.monitor-* ]] && dest=$out/test-classes
  [ -f "$d/classes.jar" ] && (cd "$dest" && unzip -qo "$OLDPWD/$d/classes.jar")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs+=("$p")
done
for j in target/aar-files/*.jar; do (cd "$out/classes" && unzip -qo "$OLDPWD/$j"); done
rm -rf "$out/classes/META-INF" "$out/test-classes/META-INF"
(cd "$out/classes" && jar cf ../support.jar .); (cd "$out/test-classes" && jar cf ../test-support.jar .)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}:com.telvator.bfglib:com.zendesk.sdk")
aapt package -f -m --auto-add-overlay -J "$out/gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
rm -f "$out/gen/com/telvator/hauntedsilentwatersgoog/Manifest.java"  # the project keeps its own
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
for c in stubs/native/*.c; do
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "target/native/lib$(basename "$c" .c).so" "$c"
done
