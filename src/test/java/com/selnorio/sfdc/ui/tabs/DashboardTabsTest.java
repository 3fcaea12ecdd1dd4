package com.selnorio.sfdc.ui.tabs;

import static com.selnorio.sfdc.TestSupport.*;

import com.selnorio.sfdc.scheduler.JobScheduler;
import com.selnorio.sfdc.ui.DashboardPanel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.salesforce.SalesforceStub;

/** Base of the tab tests: a dashboard logged in to the Salesforce stand-in, past the licence check. */
abstract class DashboardTabsTest {

    static SalesforceStub sf;
    static JobScheduler scheduler;
    static DashboardPanel dashboard;

    @BeforeAll
    static void open() throws Exception {
        home();
        sf = salesforce();
        scheduler = new JobScheduler();
        dashboard = dashboard(login(sf), scheduler, () -> {});
    }

    @AfterAll
    static void close() { sf.stop(); }
}
