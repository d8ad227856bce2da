#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes and libs into the class path folders, res for aapt)
# and runs Debian's aapt, which makes R for the app and every library, and the resource apk.
set -euo pipefail
T=target; GEN=$T/generated-sources/r; rm -rf $T/aar-res; mkdir -p $GEN $T/classes $T/test-classes $T/aar-res
packages=(); resdirs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$T/aar-res/$name; mkdir -p $dir
    unzip -qo "$aar" -d $dir
    [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d $out
    for jar in $dir/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d $out; done
    [ $scope = test ] && continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)")
    if [ -d $dir/res ] && [ -n "$(ls -A $dir/res)" ]; then
      # aapt 1 reads a few aapt2 forms otherwise
      find $dir/res -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'  \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
      find $dir/res -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      resdirs+=("$dir/res")
    fi
  done
done
args=(); while read -r d; do args+=(-S "$d"); done < <(printf '%s\n' "${resdirs[@]}" | sort)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $GEN \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_
