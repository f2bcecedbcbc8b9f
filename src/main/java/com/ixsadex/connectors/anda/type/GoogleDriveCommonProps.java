package com.ixsadex.connectors.anda.type;

import com.ixsadex.connectors.config.BaseCommonProps;

/**
 * The schema properties that Google Drive data sources share with the others.
 */
public class GoogleDriveCommonProps extends BaseCommonProps {
}
