// Stand-in for the outside top.myrest.myflow API (no registry serves it): the system clipboard.
package top.myrest.myflow.clipboard

import cn.hutool.core.swing.clipboard.ClipboardUtil
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File

object Clipboards {
    fun setImage(image: Image) = ClipboardUtil.setImage(image)

    fun setText(text: String) = ClipboardUtil.setStr(text)

    fun setFile(file: File) = setFileList(listOf(file))

    fun setFileList(files: List<*>) = ClipboardUtil.set(object : Transferable {
        override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)

        override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor

        override fun getTransferData(flavor: DataFlavor) = files
    })
}
