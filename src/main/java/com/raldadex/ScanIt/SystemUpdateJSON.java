package com.raldadex.ScanIt;

import java.util.List;

/*
JSON object for the deserialization of the system update reply
 */
class SystemUpdateJSON {
    /**
     * Public fields read from JSON. Their names have to match the keys.
     */
    public List<StoreJSON> stores;
    public List<MemberCardJSON> memberCards;
}
