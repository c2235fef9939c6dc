// Stand-in for the help-desk SDK's (Zendesk) attachment helper: shows the picked images in the attachment container
// and uploads those the help desk's settings allow.
package com.zendesk.sdk.attachment;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.feedback.ui.AttachmentContainerHost;
import com.zendesk.sdk.model.settings.SafeMobileSettings;

import java.io.File;
import java.util.List;

public final class AttachmentHelper
{
	private AttachmentHelper()
	{
	}

	public static void processAndUploadSelectedFiles(List<BelvedereResult> files, ImageUploadHelper imageUploadHelper, Context context, AttachmentContainerHost attachmentContainerHost, SafeMobileSettings settings)
	{
		for (BelvedereResult result : files)
		{
			File file = result.getFile();
			if (!settings.isAttachmentsEnabled() || file.length() > settings.getMaxAttachmentSize())
			{
				Toast.makeText(context, file.getName() + " can't be attached: the help desk takes images of up to " + settings.getMaxAttachmentSize() + " bytes", Toast.LENGTH_LONG).show();
				continue;
			}
			attachmentContainerHost.addAttachment(file);
			imageUploadHelper.uploadImage(result, mimeType(context, result));
		}
		imageUploadHelper.notifyIfDone();
	}

	private static String mimeType(Context context, BelvedereResult result)
	{
		String type = result.getUri() == null ? null : context.getContentResolver().getType(result.getUri());
		if (type == null)
		{
			String name = result.getFile().getName();
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		}
		return type == null ? "application/octet-stream" : type;
	}
}
