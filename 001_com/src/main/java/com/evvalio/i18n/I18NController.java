/*
 * Exposes three console commands, selected by their mapping names, that save, query and list
 * languages for i18n metadata; each handler wraps the caller's UserContext in a new I18NWeb and
 * returns its string reply unchanged.
 */
package com.evvalio.i18n;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.i18n.web.I18NWeb;

@Controller
public class I18NController {
    public I18NController() {
    }

    @Mapping("CONSOLE_I18N_METADATA_SAVE")
    public String saveMetadata(UserContext me, String appId, String metadataType, String key, String res) {
        // A new I18NWeb per call means nothing is kept between requests or users.
        I18NWeb web = new I18NWeb(me);
        return web.saveMetadata(appId, metadataType, key, res);
    }

    @Mapping("CONSOLE_I18N_METADATA_QUERY")
    public String queryMetadata(UserContext me, String appId, String metadataType, String key) {
        I18NWeb web = new I18NWeb(me);
        return web.queryMetadata(appId, metadataType, key);
    }

    @Mapping("CONSOLE_I18N_METADATA_GETLANGS")
    public String getMetadataLangs(UserContext me) {
        I18NWeb web = new I18NWeb(me);
        return web.getMetadataLangs();
    }
}
