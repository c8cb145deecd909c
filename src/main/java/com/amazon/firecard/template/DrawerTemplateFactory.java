package com.amazon.firecard.template;

public interface DrawerTemplateFactory {

    /**
     * Create a new {@link DrawerTemplate.Builder}.
     *
     * @param mainTemplate    Template to be used as main layout
     * @return {@link DrawerTemplate.Builder}
     */
    DrawerTemplate.Builder getPagedDrawerTemplateBuilder(int templateId, Template mainTemplate);
}
