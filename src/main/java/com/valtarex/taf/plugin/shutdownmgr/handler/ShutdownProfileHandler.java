/*
 * After a shutdown profile is deleted, removes every profile-to-device link whose sourceId is the
 * deleted record's _id, so no device stays tied to a profile that no longer exists.
 */
package com.valtarex.taf.plugin.shutdownmgr.handler;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnAfterDelete;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;

public class ShutdownProfileHandler implements OnAfterDelete {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShutdownProfileHandler.class);
    @Autowired
    private DomainServiceFactory factory;

    @Override
    public JsonNode onAfterDelete(final JsonNode dataIn) {
        final DomainService relationshipService = this.factory.get("shutdownprofiletodevices");
        final String id = dataIn.path("_id").asText();
        final Filter filter = new Filter();
        final Criteria idCriteria = Criteria.where("sourceId").is(id);
        filter.setQuery(idCriteria.getCriteriaObject().toString());
        // A single filtered delete clears all of that profile's links, and the input is then
        // returned unchanged.
        relationshipService.delete(filter);
        return dataIn;

    }

}
