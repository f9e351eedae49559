// 替身（stand-in）：Luban 图片压缩库的重命名回调。
package top.zibin.luban;

public interface OnRenameListener {

    /**
     * @param filePath 源文件路径
     * @return 压缩结果在目标目录里的文件名
     */
    String rename(String filePath);
}
