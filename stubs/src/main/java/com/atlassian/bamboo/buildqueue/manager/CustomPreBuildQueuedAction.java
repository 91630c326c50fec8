// Stand-in for the host's API (build server): an action a plug-in runs on a build before it is queued.
package com.atlassian.bamboo.buildqueue.manager;

import com.atlassian.bamboo.v2.build.BuildContext;

public interface CustomPreBuildQueuedAction {

    void init(BuildContext buildContext);

    BuildContext call();
}
