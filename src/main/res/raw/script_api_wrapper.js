// Evaluates to a function that takes the Java ScriptApi and returns the object handed to the
// form type's hooks as their first argument. Each call is forwarded to the ScriptApi; Java
// strings come back as JavaScript strings (null stays null).
(function (japi) {
    function s(v) { return v == null ? null : String(v); }
    return {
        showAll: function () { japi.showAll(); },
        hide: function (id) { japi.hide(id); },
        show: function (id) { japi.show(id); },
        hideFrom: function (id) { japi.hideFrom(id); },
        hideFromTo: function (fromId, toId) { japi.hideFromTo(fromId, toId); },
        getValue: function (id) { return s(japi.getValue(id)); },
        setValue: function (id, value) { return japi.setValue(id, value == null ? null : String(value)); },
        getFormTypeName: function () { return s(japi.getFormTypeName()); },
        getFormTypeHardname: function () { return s(japi.getFormTypeHardname()); },
        blockNavigation: function () { japi.blockNavigation(); },
        enableNavigation: function () { japi.enableNavigation(); },
        goToTab: function (index) { return japi.goToTab(index); },
        requestFocus: function (id) { japi.requestFocus(id); },
        getFormData: function (id) { return s(japi.getFormData(id)); },
        getMetaId: function () { return s(japi.getMetaId()); },
        updateFieldsOfFormdata: function (id, json) { return s(japi.updateFieldsOfFormdata(id, json)); },
        updateFieldsOfFormdataRaw: function (id, json) { return s(japi.updateFieldsOfFormdataRaw(id, json)); },
        whenCloseGoToId: function (id) { japi.whenCloseGoToId(id); },
        deleteMe: function () { japi.deleteMe(); },
        changeType: function (name) { japi.changeType(name); },
        createFormData: function (id, json) { return s(japi.createFormData(id, json)); },
        log: function (text) { japi.log(text == null ? null : String(text)); },
        display: function (message) { japi.display(String(message)); },
        sendMessageToField: function (id, type, message) { japi.sendMessageToField(id, type, message); },
        findFormDatasIds: function (name, criteria, props) { return s(japi.findFormDatasIds(name, criteria, props)); },
        getDeviceId: function () { return s(japi.getDeviceId()); },
        getUsername: function () { return s(japi.getUsername()); },
        getId: function () { return s(japi.getId()); },
        getCurrency: function () { return s(japi.getCurrency()); },
        getConfig: function () { return s(japi.getConfig()); },
        formatNumber: function (value) { return s(japi.formatNumber(String(value))); },
        formatDateTime: function (value) { return s(japi.formatDateTime(String(value))); },
        randomUUID: function () { return s(japi.randomUUID()); }
    };
})
