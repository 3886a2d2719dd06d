// Stand-in for the sign-in SDK's RelationRet (not the real SDK): the answer to a profile or friends query.
package com.tencent.msdk.remote.api;

import java.util.ArrayList;

public class RelationRet {
    public int flag;
    public ArrayList<PersonInfo> persons = new ArrayList<PersonInfo>();
}
