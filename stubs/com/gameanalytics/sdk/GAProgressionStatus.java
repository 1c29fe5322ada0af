// Stand-in for GameAnalytics' progression status (see GameAnalytics).
package com.gameanalytics.sdk;

public enum GAProgressionStatus {
    Start, Complete, Fail
}
