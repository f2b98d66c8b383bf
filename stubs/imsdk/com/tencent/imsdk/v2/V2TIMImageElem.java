// Stand-in for the IM SDK (com.tencent.imsdk.v2): only what the app calls, state kept in memory.
package com.tencent.imsdk.v2;

public class V2TIMImageElem {
}
