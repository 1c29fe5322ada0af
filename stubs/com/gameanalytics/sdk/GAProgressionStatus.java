// Stand-in for GameAnalytics' progression status (see b_2).
package com.gameanalytics.sdk;

public enum GAProgressionStatus {
    Start, Complete, Fail
}
