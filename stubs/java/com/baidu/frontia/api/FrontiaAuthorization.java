// Stand-in for the Baidu Frontia SDK: its sign-in handle, which the app declares but never uses.
package com.baidu.frontia.api;

public class FrontiaAuthorization {
}
