// Stand-in for the help-desk SDK's (Zendesk) attachment container: one row per picked image with its name, whether it
// is uploaded yet, and a button to remove it while attachments may be removed.
package com.zendesk.sdk.feedback.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendesk.sdk.attachment.ImageUploadHelper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttachmentContainerHost extends LinearLayout
{
	public interface AttachmentContainerListener
	{
		void attachmentRemoved(File file);
	}

	private final Map<File, LinearLayout> rows = new LinkedHashMap<>();
	private AttachmentContainerListener listener;
	private boolean deletable = true;

	public AttachmentContainerHost(Context context)
	{
		this(context, null);
	}

	public AttachmentContainerHost(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/** Shows the images the helper holds (after the form was rebuilt). */
	public void setState(ImageUploadHelper imageUploadHelper)
	{
		if (imageUploadHelper == null)
		{
			return;
		}
		for (File file : imageUploadHelper.getFiles())
		{
			addAttachment(file);
			if (imageUploadHelper.isUploaded(file))
			{
				setAttachmentUploaded(file);
			}
		}
	}

	public void setAttachmentContainerListener(AttachmentContainerListener listener)
	{
		this.listener = listener;
	}

	public void addAttachment(final File file)
	{
		if (rows.containsKey(file))
		{
			return;
		}
		LinearLayout row = new LinearLayout(getContext());
		TextView name = new TextView(getContext());
		name.setText(file.getName() + " (uploading)");
		row.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		TextView remove = new TextView(getContext());
		remove.setText(" \u2715 ");
		remove.setContentDescription("Remove " + file.getName());
		remove.setVisibility(deletable ? VISIBLE : GONE);
		remove.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				removeAttachment(file);
				if (listener != null)
				{
					listener.attachmentRemoved(file);
				}
			}
		});
		row.addView(remove);
		rows.put(file, row);
		addView(row);
	}

	public void setAttachmentUploaded(File file)
	{
		LinearLayout row = rows.get(file);
		if (row != null)
		{
			((TextView) row.getChildAt(0)).setText(file.getName());
		}
	}

	public void removeAttachment(File file)
	{
		LinearLayout row = rows.remove(file);
		if (row != null)
		{
			removeView(row);
		}
	}

	public void setAttachmentsDeletable(boolean deletable)
	{
		this.deletable = deletable;
		for (LinearLayout row : rows.values())
		{
			row.getChildAt(1).setVisibility(deletable ? VISIBLE : GONE);
		}
	}
}
