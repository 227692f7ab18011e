#!/usr/bin/env bash
# 构建步骤（由 pom.xml 的 antrun 调用）：用 Debian 的 aapt v1 把本项目与各 AAR 的资源链接成
# target/app.ap_，为各库包名生成 R.java，并把 AAR 的 classes.jar 解到 target/classes。
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res_args=()
pkgs=()
for f in "$T"/aar-files/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && (cd "$T/classes" && unzip -qo "../../$d/classes.jar")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 读不懂新式 <id name="x"/> 和 API 29 没有的 android:lStar（字段名保持 _android_lStar）
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res_args+=(-S "$d/res")
        pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
done
custom=${pkgs[0]}
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/app.ap_" \
    --custom-package "$custom" ${extra:+--extra-packages "$extra"}
# Robolectric（二进制资源模式）从测试类路径读取这份配置
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.brivira.pda
PROPS
