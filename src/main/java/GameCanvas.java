/*
 * A J2ME base canvas that shows paged item descriptions and collects payment for numbered items by
 * sending SMS messages, one unit price per message. loadConfig fills the per-item arrays through
 * subclass hooks, and loadState then restores the paid credit and purchase counts from a
 * RecordStore. processItem asks tryPurchase which case applies: a free unlock once the weighted
 * counts reach the activation fee, a refusal at the limit, or otherwise runPurchaseFlow. That flow
 * alternates between the description page and payItemCost until the credit covers the cost.
 * Drawing, input, text wrapping, sending and the store name come from abstract methods; amountPaid
 * and purchaseCounts are the shared state that is saved after each change.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas
{
	// 图片内容
	public static int barThickness = 8; // 上下银色框宽度
	/**
	 * Height of the black bands; drawLogo centres the logo inside this height.
	 */
	public static int titleHeight = 36; // 标题高度
	/**
	 * Loaded on first draw and kept for all later frames and instances.
	 */
	public static Image logoImage = null; // XSMS LOGO
	
	// 布局模式
	public int layoutMode = 0;
	/**
	 * Number of frames runMessageLoop draws before an auto-exit message closes.
	 */
	public static int timeoutTicks = 30; // 超时时长
	/**
	 * Its length sets the length of purchaseCounts in loadConfig.
	 */
	public int[] itemTypes = new int[0];
	/**
	 * Persisted by writeState; when an item has a limit, it also indexes that item's label and
	 * confirm label.
	 */
	public int[] purchaseCounts = new int[0]; // 已执行的次数
	public int[] purchaseLimits = new int[0]; // 执行的上限次数
	public int[] itemCosts = new int[0]; // 费用
	/**
	 * tryPurchase multiplies each weight by the item's count and compares the sum with the
	 * activation fee.
	 */
	public int[] itemWeights = new int[0]; // 权重
	public String headerText = "";
	/**
	 * Per item, one label for each purchase number, chosen by getItemLabel.
	 */
	public String[][] itemLabels = new String[0][0];
	public String footerText = "";
	public String[][] itemConfirmLabels = new String[0][0];
	public String[] itemMessages = new String[0];
	public String subtitleText = null; // 副标题
	public String accessCode = "888"; // 访问码
	public String noticeText = null; // 注意事项
	/**
	 * The value 51 makes the subclass draw the frame and soft keys through drawCustomContent.
	 */
	public static int screenMode = 40; // 屏幕模式
	public int lineGap = 10; // 行间距
	public int listHeight = 100; // 功能列表体高度
	/**
	 * Credit from sent messages not yet used by a completed purchase; leftover credit carries over
	 * to later purchases.
	 */
	public int amountPaid = 0; // 已支付金额
	public int backgroundColor = 0xFFFFFF;
	public int textColor = 0x000000;
	public String[] buttonLabels;
	
	/**
	 * Order matters: loadConfig resets purchaseCounts and amountPaid to zero, and loadState then
	 * overwrites them with stored values; in the reverse order the loaded state would be wiped.
	 */
	public void initialize()
	{
		loadConfig();
		loadState();
	}
	
	// 功能区顶部坐标
	public int contentTop()
	{
		return barThickness + titleHeight;
	}
	
	// 功能区底部坐标
	public int contentBottom()
	{
		return getScreenHeight() - titleHeight - barThickness;
	}
	
	// 功能区宽度
	public int contentWidth()
	{
		// Five paddings narrower than the screen, leaving room for the scrollbar that drawItems
		// places at contentLeft + padding + contentWidth; e.g. width 240 with padding 5 gives 215.
		return getScreenWidth() - getPadding() * 5;
	}
	
	// 功能区高度
	public int contentHeight()
	{
		return contentBottom() - contentTop();
	}
	
	// 功能区左边坐标
	public int contentLeft()
	{
		return 0;
	}
	
	// 绘制logo
	public void drawLogo()
	{
		if (logoImage == null)
		{
			try
			{
				logoImage = Image.createImage("/xsms_logo.png");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Used for both x and y, so the logo sits equally inset; e.g. title 36 and image 20 give a
		// margin of 8.
		int logoMargin = (titleHeight - logoImage.getHeight()) / 2;
		
		getGraphics().drawImage(logoImage, logoMargin, logoMargin, 0);
	}
	
	/**
	 * Returns true when select is pressed while the last line is on screen, and false on back;
	 * select is ignored until the text has been scrolled to its end.
	 */
	public boolean runListLoop(String text, String[] buttonLabels)
	{
		// 文字包装
		String[] lines = wrapText(text, '|', contentWidth());

		int currentLine = 0; // 当前行号
		// 窗口可见行数
		int visibleLines = (contentHeight()) / (getLineHeight() + getLineSpacing());
		int scrollStep = getScrollStep(layoutMode, visibleLines);
		// True from the start when the whole text fits, so short text can be accepted at once.
		boolean optionsVisible = currentLine + visibleLines >= lines.length;
		while (true)
		{
			// 双缓冲开始
			getFrameGraphics();
			
			// 处理输入
			if (isSelectPressed())
			{
				if (optionsVisible) break;
			}

			if (isBackPressed())
			{
				return false;
			}

			if (isKeyPressed(getUpKeyCode()))
			{
				currentLine -= scrollStep;
				if (currentLine < 0) currentLine = 0;
				optionsVisible = currentLine + visibleLines >= lines.length;
			}
			else if (isKeyPressed(getDownKeyCode()) || isRightPressed())
			{
				int nextLine = currentLine + scrollStep;
				if (nextLine + visibleLines - scrollStep >= lines.length) nextLine -= scrollStep;
				currentLine = nextLine;
				optionsVisible = currentLine + visibleLines >= lines.length;
			}

			// 更新画面
			drawPage(lines, currentLine, visibleLines, buttonLabels, optionsVisible);
			
			// 双缓冲绘制
			flushFrame();
		}
		return true;
	}
	
	// 商品项内容文字显示
	public boolean showPurchaseMenu(int itemIndex)
	{
		return runListLoop(buildItemDescription(itemIndex), buttonLabels);
	}
	
	// 更新页面
	public void drawPage(String[] lines, int currentLine, int visibleLines, String[] buttonLabels, boolean optionsVisible)
	{
		// Screen mode 51 replaces the standard frame with subclass drawing, while the text lines
		// are still drawn by drawItems.
		if (getScreenMode() == 51)
			drawCustomContent(buttonLabels);
		else
			drawFrame();
		drawItems(lines, currentLine, visibleLines, buttonLabels, optionsVisible);
	}
	
	// 子类绘制额外内容（如副标题、注意事项等）
	public void drawCustomContent(String[] buttonLabels) {};
	
	// 绘制画面的背景、边框、功能键
	public void drawFrame()
	{
		// 上下背景色
		getGraphics().setColor(0x000000);
		// The top band's height is contentTop - barThickness, which equals titleHeight.
		getGraphics().fillRect(0, 0, getScreenWidth(), contentTop() - barThickness); // 上方
		getGraphics().fillRect(0, contentBottom() + barThickness, getScreenWidth(), getScreenHeight() - contentBottom() - barThickness); // 下方
		
		// 绘制logo
		drawLogo();
		
		// 绘制银色框
		getGraphics().setColor(0xC5, 0xC5, 0xC5);
		getGraphics().fillRect(0, contentTop() - barThickness, getScreenWidth(), barThickness); // 上方
		getGraphics().fillRect(0, contentBottom(), getScreenWidth(), barThickness); // 下方
		
		// 深色框线
		getGraphics().setColor(0x41, 0x4E, 0x46);
		// Dark and light rules are drawn 2 and 4 pixels inside each silver bar to give a bevelled
		// edge.
		getGraphics().drawLine(0, contentTop() - barThickness + 2, getScreenWidth(), contentTop() - barThickness + 2); // 上方
		getGraphics().drawLine(0, contentBottom() + barThickness - 2, getScreenWidth(), contentBottom() + barThickness - 2); // 下方
		
		// 浅色框线
		getGraphics().setColor(0x8C, 0x8B, 0x8A);
		getGraphics().drawLine(0, contentTop() - barThickness + 4, getScreenWidth(), contentTop() - barThickness + 4); // 上方
		getGraphics().drawLine(0, contentBottom() + barThickness - 4, getScreenWidth(), contentBottom() + barThickness - 4); // 下方

		// 白色背景
		getGraphics().setColor(0xFFFFFF);
		getGraphics().fillRect(0, contentTop(), getScreenWidth(), contentHeight());

		// 黑色外框
		getGraphics().setColor(0x000000);
		getGraphics().drawRect(0, 0, getScreenWidth() - 1, getScreenHeight() - 1);
	}
	
	// 内容项绘制
	public void drawItems(String[] lines, int currentLine, int visibleLines, String[] buttonLabels, boolean optionsVisible)
	{
		// When the text is longer than the window, a scrollbar is drawn at the right and the text
		// starts one padding further left.
		boolean canScroll = lines.length > visibleLines;

		// 设置文本颜色
		getGraphics().setColor(getTextColor());

		// 绘制可见的行
		for (int i = currentLine; i < currentLine + visibleLines && i < lines.length; i++)
		{
			if (!canScroll)
			{
				// 无滚动条
				getGraphics().drawString(
						lines[i],
						contentLeft() + getPadding() * 2,
						contentTop() + (getLineSpacing() + getLineHeight()) * (i - currentLine) + getLineSpacing(),
						Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				// 绘制滚动条
				drawScrollbar(
						contentLeft() + getPadding() + contentWidth(),
						contentTop() + getPadding(),
						getPadding(),
						contentHeight() - 2 * getPadding(),
						currentLine,
						visibleLines,
						lines.length);
				getGraphics().drawString(
						lines[i],
						contentLeft() + getPadding(),
						contentTop() + (getLineSpacing() + getLineHeight()) * (i - currentLine) + getLineSpacing(),
						Graphics.TOP | Graphics.LEFT);
			}
		}

		// 绘制选项
		if (getScreenMode() != 51)
		{
			// The accept label appears only when the end of the text is visible, matching the
			// point where runListLoop accepts select.
			if (optionsVisible)
				drawSoftKeys(buttonLabels[0], buttonLabels[1], 0xFF0000, getHighlightColor());
			else
				drawButtons("", buttonLabels[1]);
		}
	}
	
	// 绘制滚动条
	public void drawScrollbar(int x, int y, int width, int height, int currentLine, int visibleLines, int totalLines)
	{
		getGraphics().setColor(getTextColor());

		// 绘制滚动条外框
		getGraphics().drawRect(x - 1, y - 1, width + 1, height + 1);

		// 计算滚动条滑块的高度和位置
		int handleHeight = height;
		int handleTop = height;
		switch (layoutMode)
		{
			case 0:
				// Handle size is proportional to the visible share. E.g. 20 lines, 11 visible,
				// height 222, currentLine 9: the height is min(11, 11) * 222 / 20 = 122 and the
				// top is 9 * 222 / 20 + 1 = 100.
				handleHeight = Math.min(visibleLines, totalLines - currentLine) * height / totalLines;
				handleTop = currentLine * height / totalLines + 1;
				break;
			case 1:
				// Height is split into whole pages, with division rounded up. E.g. 20 lines by 11
				// gives 2 pages, so the handle is 111; at currentLine 11 the top is 11 / 11 * 111
				// = 111.
				handleHeight = (height / ((totalLines % visibleLines == 0) ? (totalLines / visibleLines) : (totalLines / visibleLines + 1)));
				handleTop = currentLine / visibleLines * handleHeight;
				break;
		}

		// 绘制滚动条滑块
		getGraphics().fillRect(x + 1, y + handleTop, width - 2, handleHeight - 1);
	}
	
	// 绘制选项按钮
	public void drawButtons(String leftLabel, String rightLabel)
	{
		drawSoftKeys(leftLabel, rightLabel, getHighlightColor(), getHighlightColor());
	}
	
	// 绘制左、右软按键
	public void drawSoftKeys(String leftLabel, String rightLabel, int leftColor, int rightColor)
	{
		String tmpLeftLabel = leftLabel;
		String tmpRightLabel = rightLabel;
		int tmpLeftColor = leftColor;
		int tmpRightColor = rightColor;
		int offsetX = 0, offsetY = 0;
		int screenWidth = getScreenWidth(), screenHeight = getScreenHeight();
		// A fixed inset from the bottom corners, separate from getPadding.
		int padding = 5;

		// 是否交换软按键
		if (isSoftKeysSwapped())
		{
			tmpLeftLabel = rightLabel;
			tmpRightLabel = leftLabel;
			tmpLeftColor = rightColor;
			tmpRightColor = leftColor;
		}

		// 绘制左软按键
		if (tmpLeftLabel != null)
		{
			getGraphics().setColor(tmpLeftColor);
			getGraphics().drawString(tmpLeftLabel, offsetX + padding, offsetY + screenHeight - padding, Graphics.BOTTOM | Graphics.LEFT);
		}

		// 绘制右软按键
		if (tmpRightLabel != null)
		{
			getGraphics().setColor(tmpRightColor);
			getGraphics().drawString(tmpRightLabel, offsetX + screenWidth - padding, offsetY + screenHeight - padding, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	// 计算滚动距离
	public int getScrollStep(int layoutMode, int visibleLines)
	{
		int scrollStep = 1;
		switch (layoutMode)
		{
			case 0: // 逐行
				scrollStep = 1;
				break;
			case 1: // 逐屏
				scrollStep = visibleLines;
				break;
		}
		return scrollStep;
	}
	
	// 构建内容文字
	public String buildItemDescription(int itemIndex)
	{
		// The header, label and payment text are concatenated; '|' characters inside them become
		// line breaks when runListLoop passes the text to wrapText.
		StringBuffer sb = new StringBuffer();
		sb.append(getItemHeaderText(itemIndex)); // 头部文字
		sb.append(getItemLabel(itemIndex));
		sb.append(buildPaymentText(itemIndex));
		return sb.toString();
	}
	
	// 配置内容文字
	public String getItemHeaderText(int itemIndex)
	{
		return headerText;
	}
	
	// 商品标签
	public String getItemLabel(int itemIndex)
	{
		// An item with limit 0 always uses label 0; otherwise the label matches the number of
		// completed purchases, which tryPurchase keeps below the limit before the menu is shown.
		return purchaseLimits[itemIndex] == 0 ? itemLabels[itemIndex][0] : itemLabels[itemIndex][purchaseCounts[itemIndex]];
	}
	
	// 短信支付信息
	public String buildPaymentText(int itemIndex)
	{
		// E.g. cost 6, unit price 2 and amountPaid 2 give: pay 6, send 3 messages at 2 each, 1
		// sent so far, 3 - 1 = 2 still to send.
		StringBuffer sb = new StringBuffer();
		sb.append("需支付信息费"); // 付费说明
		sb.append(itemCosts[itemIndex]); // 支付总金额数
		sb.append("元，需发送");
		sb.append(divideRoundUp(itemCosts[itemIndex], getUnitPrice(itemIndex))); // 发送多少条短信
		sb.append("条短信，");
		sb.append(getUnitPrice(itemIndex)); // 每条短信收费
		sb.append("元/条（不含通信费）。|");
		sb.append("目前已发送"); // 累计发送多少条短信
		sb.append(getSentCount(itemIndex)); // 总共发送多少条短信
		sb.append("条，还需发送"); // 还需发多少条
		sb.append(itemCosts[itemIndex] / getUnitPrice(itemIndex) - amountPaid / getUnitPrice(itemIndex)); // 总共发多少条 - 已发多少条
		sb.append("条短信。"); // 条短信。
		return sb.toString();
	}

	// 累计发送多少条短信
	public int getSentCount(int itemIndex)
	{
		// 已付款金额 / 每条短信收费 = 已发送多少条短信
		return amountPaid / getUnitPrice(itemIndex);
	}
	
	// 除法，向上取整
	public int divideRoundUp(int dividend, int divisor)
	{
		// 如果能完全被整除则直接返回商
		if (dividend % divisor == 0)
		{
			return dividend / divisor;
		}
		else
		{
			return (dividend / divisor) + 1; // 否则返回商加1
		}
	}
	
	// 尝试执行选定选项项，返回值：0=可执行，1=已开启，2=不可执行
	public int tryPurchase(int itemIndex)
	{
		// 负索引：显示对应选项的消息
		if (itemIndex < 0)
		{
			// A negative index only shows a message; e.g. -3 shows itemMessages[3].
			showItemMessage(-itemIndex);
			return 2;
		}
		
		// 如果次数达到上限，则不能执行
		if (purchaseLimits[itemIndex] != 0 && purchaseCounts[itemIndex] >= purchaseLimits[itemIndex])
		{
			showItemMessage(itemIndex);
			return 2;
		}
		
		// 如果累计已付费用达到开启费用，则免费开启
		if (getActivationFee() != 0)
		{
			// E.g. counts {1, 2} with weights {4, 2} sum to 8; with an activation fee of 8 the
			// item is granted without sending.
			int totalFee = 0;

			for (int i = 0; i < purchaseCounts.length; i++)
			{
				totalFee += purchaseCounts[i] * itemWeights[i];
			}

			if (totalFee >= getActivationFee())
			{
				showPaidNotice(itemIndex);
				return 1;
			}
		}
		
		return 0;
	}
	
	/**
	 * autoExit leaves after timeoutTicks frames. waitInput makes select return true and back
	 * return false.
	 */
	public boolean runMessageLoop(String text, String[] buttonLabels, boolean waitInput, boolean autoExit)
	{
		// 文字包装
		String[] lines = wrapText(text, '|', contentWidth());
		
		int tick = 0;
		while (true)
		{
			// 双缓冲开始
			getFrameGraphics();
			
			// 更新画面
			drawMessage(lines, buttonLabels);
			
			if ((autoExit && tick >= timeoutTicks) || (waitInput && isSelectPressed()))
			{
				break;
			}
			else if (waitInput && isBackPressed())
			{
				return false;
			}
			
			tick++;
			
			// 双缓冲绘制
			flushFrame();
		}
		return true;
	}
	
	public void drawMessage(String[] messages, String[] buttonLabels)
	{
		if (getScreenMode() == 51)
			drawCustomContent(buttonLabels);
		else
			drawFrame();

		getGraphics().setColor(getTextColor());

		for (int i = 0; i < messages.length && i < messages.length; i++)
		{
			getGraphics().drawString(messages[i],
					contentLeft() + contentWidth() / 2,
					contentTop() + contentHeight() / 2 - (messages.length / 2 - i) * (getLineHeight() + getLineSpacing()) - getLineHeight() / 2,
					Graphics.HCENTER | Graphics.TOP);
		}

		if (getScreenMode() != 51)
		{
			drawButtons(buttonLabels[0], buttonLabels[1]);
		}
	}
	
	// 显示已付款消息框
	public void showPaidNotice(int itemIndex)
	{
		runMessageLoop(buildPaidMessage(), new String[] {"", ""}, false, true);
	}
	
	// 显示选项信息文字
	public void showItemMessage(int itemIndex)
	{
		runMessageLoop(itemMessages[itemIndex], new String[] {"", ""}, false, true);
	}
	
	// 显示短信发送消息框
	public void showSendingNotice()
	{
		runMessageLoop(getSendingText(), new String[] {"", ""}, false, true);
	}
	
	// 执行指定选项项，返回值：true=已开启，false=不能开启
	public boolean processItem(int itemIndex)
	{
		// Maps the tryPurchase codes: 0 starts the paid flow, 1 records the free unlock, and 2
		// shows the failure box.
		switch (tryPurchase(itemIndex))
		{
			case 0:
				return runPurchaseFlow(itemIndex);
			
			case 1: // 已开启功能点
				onItemPurchased(itemIndex);
				return true;
			
			case 2: // 次数达到上限，或不可执行的项
				showFailure(itemIndex);
				return false;
		}
		
		return false;
	}
	
	// 执行流程
	public boolean runPurchaseFlow(int itemIndex)
	{
		// 显示选项菜单
		while (showPurchaseMenu(itemIndex))
		{
			// 从选项菜单返回，表示需要支付信息费
			switch (payItemCost(itemIndex))
			{
				case 0:
					// 支付成功
					onItemPurchased(itemIndex);
					return true;

				case 1:
					// 支付失败
					showFailure(itemIndex);
					return false;

				case 2:
					// 部分付款，需继续发送
					showActivated(itemIndex);
					continue;
			}
		}
		
		showFailure(itemIndex);
		return false;
	}
	
	// 付款，返回：0=付款成功，1=付款失败，2=已付部分，需继续发送
	public int payItemCost(int itemIndex)
	{
		// 如果已经付够
		if (amountPaid >= itemCosts[itemIndex])
		{
			// 付款成功，并抵扣掉已付总额
			amountPaid -= itemCosts[itemIndex];
			return 0;
		}
		
		// 显示短信发送消息框
		showSendingNotice();

		// 发送前关闭发送标志
		if (getSendStatus() == 2)
		{
			setSendingFlag(false);
			pause(50);
		}

		int result = 1;

		// 如果短信可发送
		if (sendItem(itemIndex))
		{
			// 累计付款金额
			amountPaid += getUnitPrice(itemIndex);

			// 如果已付款足够
			if (amountPaid >= itemCosts[itemIndex])
			{
				// 抵扣已付款总额
				amountPaid -= itemCosts[itemIndex];
				result = 0;
			}
			else
			{
				// Only a partial payment is saved here; a completed payment is saved by
				// onItemPurchased after it increments the count.
				saveState();
				result = 2;
			}
		}

		// 发送后恢复发送标志
		if (getSendStatus() == 2)
		{
			setSendingFlag(true);
			pause(50);
		}

		return result;
	}
	
	// 执行功能点消息
	public String getConfirmLabel(int itemIndex)
	{
		// Called after the count is incremented, so count - 1 is the purchase just completed; e.g.
		// a first purchase has count 1 and uses label 0.
		return purchaseLimits[itemIndex] == 0 ? itemConfirmLabels[itemIndex][0] : itemConfirmLabels[itemIndex][purchaseCounts[itemIndex] - 1];
	}
	
	// 选项功能完成后的处理
	public void onItemPurchased(int itemIndex)
	{
		// 增加选项执行次数
		purchaseCounts[itemIndex]++;
		saveState();
		
		// 显示选项执行完毕后的消息
		runMessageLoop(getConfirmLabel(itemIndex), new String[] {"确定", ""}, true, false);
	}
	
	// 显示选项失败后的信息框
	public void showFailure(int itemIndex)
	{
		runMessageLoop(getFailureText(), new String[] {"确定", ""}, true, false);
	}
	
	// 显示激活成功信息
	public void showActivated(int itemIndex)
	{
		runMessageLoop(getSuccessText(), new String[] {"确定", ""}, true, false);
	}
	
	// 依据选项发送对应短信指令
	public abstract boolean sendItem(int itemIndex);
	
	// 写数据
	public void writeState(DataOutputStream dos) throws IOException
	{
		dos.writeInt(amountPaid);
		dos.writeInt(purchaseCounts.length);
		for (int i = 0; i < purchaseCounts.length; i++)
		{
			dos.writeInt(purchaseCounts[i]);
		}
		refreshState();
	}

	// 存储状态
	public void saveState()
	{
		RecordStore rs = null;
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;

		try
		{
			// 打开记录存储
			rs = RecordStore.openRecordStore(getStoreName(), true);

			// 初始化输出流
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);

			// 序列化数据
			writeState(dos);
			dos.flush();

			// 保存到记录存储
			byte[] outputBytes = bos.toByteArray();
			
			if (rs.getNumRecords() < 1)
				rs.addRecord(outputBytes, 0, outputBytes.length);
			else
				rs.setRecord(1, outputBytes, 0, outputBytes.length);
			
			// 关闭记录
			rs.closeRecordStore();

			// 关闭流
			dos.close();
			bos.close();
			
			// 置空引用
			rs = null;
			bos = null;
			dos = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// 状态读取
	public void loadState()
	{
		RecordStore rs = null;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;

		try
		{
			// 打开记录存储
			rs = RecordStore.openRecordStore(getStoreName(), true);
			if (rs.getNumRecords() > 0)
			{
				// 从记录存储读取数据
				byte[] inputBytes = rs.getRecord(1);
				
				// 初始化输入流
				bis = new ByteArrayInputStream(inputBytes);
				dis = new DataInputStream(bis);

				// 反序列化数据
				readState(dis);
				dis.close();
				bis.close();
			}
			else
			{
				saveState();
			}
			
			// 关闭记录
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			// 异常处理
			e.printStackTrace();
		}
	}
	
	// 读取数据
	public void readState(DataInputStream dis) throws IOException
	{
		amountPaid = dis.readInt();
		// The stored length replaces the array built in loadConfig, so a saved count list decides
		// the length even if the item count differs.
		purchaseCounts = new int[dis.readInt()];
		for (int i = 0; i < purchaseCounts.length; i++)
		{
			purchaseCounts[i] = dis.readInt();
		}
		refreshState();
	}
	
	public abstract String getStoreName();
	public abstract int getUnitPrice(int itemIndex);
	public abstract int getScreenMode();
	public abstract int getLineGap();
	public abstract int getListHeight();
	public abstract int getBackgroundColor();
	public abstract int getTextColor();
	public abstract int getHighlightColor();
	public abstract int getActivationFee();
	public abstract String[] getButtonLabels();
	
	// 构造免费开启功能点信息
	public String buildPaidMessage()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("您已经付费");
		sb.append(getActivationFee());
		sb.append("元，本功能点将免费开启。");
		return sb.toString();
	}
	
	public String getSendingText()
	{
		return "短信发送中...";
	}

	public String getFailureText()
	{
		return "功能开启失败！";
	}

	public String getSuccessText()
	{
		return "vendor.example激活成功！";
	}
	
	public abstract String getHeaderText();
	public abstract String getFooterText();
	public abstract String getSubtitleText();
	public abstract String getAccessCode();
	public abstract String getNoticeText();
	
	// 初始化数组
	public void initArrays()
	{
		itemTypes = new int[20];
		itemLabels = new String[20][];
		itemConfirmLabels = new String[20][];
		itemMessages = new String[20];
		purchaseLimits = new int[20];
		itemCosts = new int[20];
		itemWeights = new int[20];
	}
	
	// 设置选项
	public void setItem(int id, int type, String[] values, String[] confirmLabel, int purchaseLimits, int costPerItem, int weight, String message)
	{
		itemTypes[id] = type;
		itemLabels[id] = values;
		itemConfirmLabels[id] = confirmLabel;
		itemMessages[id] = message;
		this.purchaseLimits[id] = purchaseLimits;
		itemCosts[id] = costPerItem;
		itemWeights[id] = weight;
	}

	// 设置选项
	public void setupItems()
	{
		// The arrays must exist before the subclass hook initDefaultItems runs.
		initArrays();
		initDefaultItems();
	}
	
	// 设置页面信息
	public void loadConfig()
	{
		// 设置选项
		setupItems();
		
		headerText = getHeaderText();
		footerText = getFooterText();
		subtitleText = getSubtitleText();
		accessCode = getAccessCode();
		noticeText = getNoticeText();
		screenMode = getScreenMode();
		lineGap = getLineGap();
		listHeight = getListHeight();
		backgroundColor = getBackgroundColor();
		textColor = getTextColor();
		buttonLabels = getButtonLabels();

		purchaseCounts = new int[itemTypes.length];
		amountPaid = 0;
	}
	
	public abstract String[] wrapText(String text, char separator, int contentWidth);
	public abstract int getScreenHeight();
	public abstract int getScreenWidth();
	public abstract Graphics getGraphics();
	public abstract Graphics getFrameGraphics();
	public abstract void flushFrame();
	public abstract int getLineHeight();
	public abstract boolean isSelectPressed();
	public abstract boolean isRightPressed();
	public abstract boolean isBackPressed();
	public abstract boolean isKeyPressed(int key);
	public abstract boolean isSoftKeysSwapped();
	public abstract void setSendingFlag(boolean sendingFlag);
	public abstract int getUpKeyCode();
	public abstract int getDownKeyCode();
	
	// 绘图参数
	public int getPadding()
	{
		return 5;
	}

	public int getLineSpacing()
	{
		return 5;
	}
	
	/**
	 * An interrupt is printed and simply ends the pause early.
	 */
	public void pause(long delay)
	{
		try
		{
			Thread.sleep(delay);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	public abstract int getSendStatus();
	
	public abstract void refreshState();
	
	public abstract void initDefaultItems();
}
