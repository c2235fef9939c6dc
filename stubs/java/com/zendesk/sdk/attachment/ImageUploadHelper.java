// Stand-in for the help-desk SDK's (Zendesk) image upload helper: uploads each picked image once, keeps the tokens
// of the uploaded ones for the next ticket and tells its listener how the uploads went.
package com.zendesk.sdk.attachment;

import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.network.UploadProvider;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageUploadHelper
{
	public interface ImageUploadProgressListener
	{
		void allImagesUploaded(Map<File, UploadResponse> successfulUploads);

		void imageUploaded(UploadResponse response, BelvedereResult file);

		void imageUploadError(ErrorResponse error, BelvedereResult file);
	}

	private final UploadProvider uploadProvider;
	private final Map<File, UploadResponse> uploaded = new LinkedHashMap<>();
	private final Set<File> pending = new LinkedHashSet<>();
	private ImageUploadProgressListener listener;

	public ImageUploadHelper(ImageUploadProgressListener listener, UploadProvider uploadProvider)
	{
		this.listener = listener;
		this.uploadProvider = uploadProvider;
	}

	public void setImageUploadProgressListener(ImageUploadProgressListener listener)
	{
		this.listener = listener;
	}

	/** Uploads a picked image unless it is uploaded or on its way already. */
	void uploadImage(final BelvedereResult image, String mimeType)
	{
		final File file = image.getFile();
		if (uploaded.containsKey(file) || !pending.add(file))
		{
			return;
		}
		uploadProvider.uploadAttachment(file.getName(), file, mimeType, new ZendeskCallback<UploadResponse>()
		{
			@Override
			public void onSuccess(UploadResponse response)
			{
				if (!pending.remove(file))
				{
					return; // removed while it was on its way
				}
				uploaded.put(file, response);
				listener.imageUploaded(response, image);
				notifyIfDone();
			}

			@Override
			public void onError(ErrorResponse error)
			{
				if (pending.remove(file))
				{
					listener.imageUploadError(error, image);
				}
			}
		});
	}

	/** Tells the listener when no upload is on its way any more. */
	void notifyIfDone()
	{
		if (pending.isEmpty())
		{
			listener.allImagesUploaded(new LinkedHashMap<>(uploaded));
		}
	}

	public void removeImage(File file)
	{
		pending.remove(file);
		uploaded.remove(file);
	}

	/** The files picked and not removed, uploaded or on their way. */
	public List<File> getFiles()
	{
		List<File> files = new ArrayList<>(uploaded.keySet());
		files.addAll(pending);
		return files;
	}

	public boolean isUploaded(File file)
	{
		return uploaded.containsKey(file);
	}

	public List<String> getUploadTokens()
	{
		List<String> tokens = new ArrayList<>();
		for (UploadResponse response : uploaded.values())
		{
			tokens.add(response.getToken());
		}
		return tokens;
	}
}
