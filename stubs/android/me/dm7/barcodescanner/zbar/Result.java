// Stand-in for the ZBar scanner library's me.dm7.barcodescanner.zbar.Result: a decoded code.
package me.dm7.barcodescanner.zbar;

public class Result {
    private String mContents;

    public Result() {
    }

    public String getContents() {
        return mContents;
    }

    public void setContents(String contents) {
        mContents = contents;
    }
}
